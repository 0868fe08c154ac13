/*
 * Names the algorithms the AES engine checks input lengths for. Only AES-128 exists, with code 0,
 * and toString turns that code into a readable label.
 */
package com.telmerex.mobile.sdk.crypto;

final class CryptoAlgorithms {
  enum Algorithm {                     // Supported crypto modes
    eAlgo_AES128(0x0);

    private int code;
    Algorithm(int code){
      this.code = code;
    }

    @Override
    public String toString() {
      String cat = null;
      switch (code) {
        case 0x00: { cat = "AES 128"; break; }
        default: {cat =  "Unknown Algorithm"; break; }
      }
      return (cat);
    }
  }

}
