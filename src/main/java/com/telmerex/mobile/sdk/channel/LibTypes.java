/*
 * Groups three enums that describe a channel library: how a target is addressed, which transport
 * an event comes from (BLE or HCE), and the library's lifecycle or error state. Each constant
 * carries an int code, and each toString switches on that code rather than on the constant name to
 * produce readable text.
 */
package com.telmerex.mobile.sdk.channel;

public class LibTypes {

	public enum AddressingMode {

		ProjectIdMode(0), MobileAppIdMode(1);
		
		/**
		 * Only toString reads this code, so a new constant needs both a code and a matching case
		 * there, or it prints the default text.
		 */
		private int code;
		
		AddressingMode(int accessCode) {
			code = accessCode;
		}

		@Override
		public String toString() {
			switch(code) {
			case 0:
				return "Addressing mode Project Id";
			case 1:
				return "Addressing Mode Mobile App Id";
			default:
				return "Unknown Addressing Mode";
			}
		}
	}

	public enum LibSource {

		LibSourceBle(0), LibSourceHce(1);
		
		private int code;
		
		LibSource(int state) {
			code = state;
		}

		@Override
		public String toString() {
			switch(code) {
			case 0:
				return "Lib Source Ble";
			case 1:
				return "Lib Source Hce";
			default:
				return "Unknown Source";
			}
		}
	}

	public enum LibState {

			LibStateUnknown(0),
			LibStateInitDone(1),
			LibStateDisabled(2),
			LibStateEnabled(3),
			LibStateConnected(4),
			LibStateDisconnected(5),
			LibStateErrorNotSupported(6),
			LibStateErrorNotActivated(7),
			/**
			 * Codes 6 to 8 are the error states; codes 0 to 5 are normal lifecycle states.
			 */
			LibStateErrorGeneral (8);
			
		private int code;
		
		LibState(int state) {
			code = state;
		}

		@Override
		public String toString() {
			switch(code) {
			case 0:
				return "Lib State Unknown";
			case 1:
				return "Lib State Init Done";
			case 2:
				return "Lib State Disabled";
			case 3:
				return "Lib State Enabled";
			case 4:
				return "Lib State Connected";
			case 5:
				return "Lib State Disconnected";
			case 6:
				return "Lib State Error technology not supported";
			case 7:
				return "Lib State Error technology not activated";
			case 8:
				return "Lib State Error General";
			default:
				return "Unknown State";
			}
		}
	}
}
