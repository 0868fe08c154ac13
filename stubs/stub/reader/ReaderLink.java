package stub.reader;

/**
 * The radio link of the stand-in door reader: sends one reader frame ([length][command]...) to the
 * phone and returns the phone's answer frame. NfcReader (HCE) and BleReader (GATT) carry it.
 */
public interface ReaderLink {
    byte[] transceive(byte[] frame);
}
