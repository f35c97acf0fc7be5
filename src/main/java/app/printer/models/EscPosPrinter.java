/*
 * Builds the byte sequences this printer family understands and decodes the nibble-encoded replies
 * it sends back, on top of PrinterProtocol. getCommand maps a numeric command type and up to four
 * integer parameters to one of the private builders, which copy a prefix constant and append
 * masked parameter bytes. initializePrinter waits for the port, checks the printer ID (falling
 * back to timed resetPrinter retries), reads a status block to set printWidth, then writes one
 * combined init sequence. Replies pass through analyzeReceiveData, analyzeResponseSimple or
 * analyzeResponseBuffer, which size the shared receiveBuffer and reset receiveIndex before
 * checkPrinterResponse or parseResponseBuffer fill it, so that sizing must happen before parsing.
 * Several commands and parsers behave differently for TcpManager, BluetoothPrinter and
 * UsbSerialPort managers.
 */
package app.printer.models;

import app.events.ErrorCodeException;
import io.frameheader.FrameHeader;
import app.manager.BluetoothPrinter;
import app.manager.ManagerBase;
import app.manager.TcpManager;
import app.manager.UsbSerialPort;
import app.types.CloseRunTable;
import app.types.Port;
import app.logging.DebugLog;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Date;

/**
 * Printer module for ESC/POS printers.
 */
public abstract class EscPosPrinter extends PrinterProtocol
{
	/**
	 * Five-byte template appended to the init sequence when cutMode or underlineMode asks for a
	 * bit change; initializePrinter overwrites bytes 2 and 3 in place, so the last written values
	 * stay in this instance between calls.
	 */
	private byte[] statusBuffer = new byte[]{0x12, 0x77, 0x00, 0x00, 0x00};

	/**
	 * First command of the init sequence that initializePrinter writes after a successful ID or
	 * status check.
	 */
	protected static final byte[] INIT_PRINTER_CMD = new byte[]{ 0x1B, 0x40 };			// ESC @

	/**
	 * Sent by initializePrinter to read the model ID and returned for command type 9; getPrinterId
	 * sends the same three bytes from its own literal.
	 */
	protected static final byte[] PRINTER_ID_QUERY_CMD = new byte[]{ 0x1D, 0x49, 0x01 };		// GS I 1

	/**
	 * Followed by ONE_BYTE or ZERO_BYTE in buildBooleanCommand, and by ONE_BYTE in the init
	 * sequence.
	 */
	protected static final byte[] DLE_PREFIX = new byte[]{ 0x12, 0x3D };				// DC2 =
	protected static final byte[] ONE_BYTE = new byte[]{ 0x01 };
	private static final byte[] ZERO_BYTE = new byte[]{ 0x00 };

	/**
	 * Together with FF_BYTE this forms the three-byte command written before the ID query and
	 * placed at the front of the status request; buildCodePageStart builds the same bytes.
	 */
	protected static final byte[] ASB_ENABLE_PREFIX = new byte[]{ 0x1D, 0x61 };		// GS a
	protected static final byte[] FF_BYTE = new byte[]{ (byte)0xFF };
	/**
	 * DLE_S_PREFIX, ONE_BYTE_2 and s_DLE_l0_PREFIX follow the ASB bytes to form the status request
	 * whose reply fills buff in initializePrinter.
	 */
	protected static final byte[] DLE_S_PREFIX = new byte[]{ 0x12, 0x53 };				// DC2 S
	protected static final byte[] ONE_BYTE_2 = new byte[]{ 0x01 };
	/**
	 * Returned unchanged for command type 8; its bytes equal s_DLE_l0_PREFIX.
	 */
	protected static final byte[] PAPER_STATUS_CMD = new byte[]{ 0x12, 0x6C, 0x00 };

	/**
	 * Returned unchanged for command type 13.
	 */
	private static final byte[] STATUS_REQUEST_CMD = new byte[]{ 0x12, 0x69, 0x34 };	// DC2 i 4

	private static final byte[] SET_CHARSET_PREFIX = new byte[]{ 0x1B, 0x52 };			// ESC R
	private static final byte[] CODE_PAGE_PREFIX = new byte[]{ 0x1B, 0x74 };			// ESC t

	/**
	 * buildCutCommand appends either ZERO_BYTE_2 or ONE_BYTE_3 to this prefix.
	 */
	private static final byte[] FS_C_PREFIX = new byte[]{ 0x1C, 0x43 };					// FS C
	private static final byte[] ZERO_BYTE_2 = new byte[]{ 0x00 };
	private static final byte[] ONE_BYTE_3 = new byte[]{ 0x01 };

	private static final byte[] FS_DOT_CMD = new byte[]{ 0x1C, 0x2E };					// FS .

	private static final byte[] ESC_E_PREFIX = new byte[]{ 0x1B, 0x45 };				// ESC E
	private static final byte[] ZERO_BYTE_3 = new byte[]{ 0x00 };
	private static final byte[] ONE_BYTE_4 = new byte[]{ 0x01 };

	private static final byte[] FS_MINUS_PREFIX = new byte[]{ 0x1C, 0x2D };				// FS -
	private static final byte[] ESC_MINUS_PREFIX = new byte[]{ 0x1B, 0x2D };			// ESC -
	private static final byte[] GS_B_PREFIX = new byte[]{ 0x1D, 0x42 };					// GS B
	private static final byte[] ZERO_BYTE_4 = new byte[]{ 0x00 };
	private static final byte[] ONE_BYTE_5 = new byte[]{ 0x01 };
	private static final byte[] ESC_M_PREFIX = new byte[]{ 0x1B, 0x4D };			// ESC M
	private static final byte[] DLE_DOT_PREFIX = new byte[]{ 0x12, 0x2E };				// DC2 .
	private static final byte[] ONE_BYTE_6 = new byte[]{ 0x01 };
	private static final byte[] ZERO_BYTE_5 = new byte[]{ 0x00 };

	private static final byte[] ESC_J_CMD = new byte[]{ 0x1B, 0x4A, 0x00 };			// ESC J 0
	private static final byte[] GS_BANG_PREFIX = new byte[]{ 0x1D, 0x21 };	// GS !
	protected static final byte[] ESC_A_PREFIX = new byte[]{ 0x1B, 0x61 };			// ESC a
	/**
	 * Fixed sequence returned for command type 1001 when the manager is not a TcpManager;
	 * resetPrinter sends the type-1001 command to start a reset.
	 */
	private static final byte[] RESET_TEXT_CMD = new byte[]{ (byte) 19, 40, 114, 101, 115, 101, 116, (byte) 19, 114, 101, 115, 101, 116, 41 };
	private static final byte[] GS_V_PREFIX = new byte[]{ 0x1D, 0x76, 0x30 };			// GS v 0
	private static final byte[] GS_CURLY_PREFIX = new byte[]{0x1D, 0x7B, 0x30 };		// GS { 0
	private static final byte[] GS_k_PREFIX = new byte[]{ 0x1D, 0x6B };				// GS k
	private static final byte[] GS_w_PREFIX = new byte[]{ 0x1D, 0x77 };				// GS w

	/**
	 * buildPrintAreaCommand appends the low bytes of x and y to this six-byte prefix.
	 */
	private static final byte[] ESC_A3_PREFIX = new byte[]{ 0x1B, 0x28, 0x41, 0x03, 0x00, 0x61 };
	private static final byte[] ESC_RS_PREFIX = new byte[]{ 0x1B, 0x1E };			// ESC RS

	/**
	 * Template for buildPageLayoutCommand, which fills bytes 3 to 6 with a little-endian length,
	 * bytes 10 and 11 with x and y, and bytes 13 to 16 with padded width and height; the eleven
	 * bytes after the length field, indexes 7 to 17, are counted in that length.
	 */
	private static final byte[] RASTER_HEADER = new byte[]{
			(byte)0x1D, (byte)0x38, 0x4C, 0x00, 0x00, 0x00, 0x00,
			0x30, 0x43, 0x30, 0x00, 0x00, 0x01, 0x00, 0x00, 0x00, 0x00, 0x31
	};

	/**
	 * Template for buildDrawToCommand, which replaces bytes 7 and 8 with x and y.
	 */
	private static final byte[] PRINT_AREA_HEADER = new byte[]{ 0x1D, 0x28, 0x4C, 0x06, 0x00, 0x30, 0x45, 0x00, 0x00, 0x01, 0x01 };

	/**
	 * Template for buildSetStatusCommand, which replaces bytes 7 and 8 with its two parameters.
	 */
	private static final byte[] RESET_MODE_HEADER = new byte[]{ 0x1D, 0x28, 0x4C, 0x04, 0x00, 0x30, 0x42, 0x00, 0x00 };

	private static final byte[] GS_1_PREFIX = new byte[]{ 0x1D, 0x7B, 0x31 };	// GS { 1
	private static final byte[] GS_2_PREFIX = new byte[]{0x1D, 0x7B, 0x32 };	// GS { 2

	private static final byte[] DLE_q_PREFIX = new byte[]{ 0x12, 0x71 };					// DC2 q
	private static final byte[] DLE_STAR_PREFIX = new byte[]{ 0x12, 0x2A, 0x32 };		// DC2 * 2
	private static final byte[] DLE_6_PREFIX = new byte[]{ 0x12, 0x2A, 0x36 };			// DC2 * 6

	/**
	 * Both cut sequences are returned as the shared arrays themselves for command types 5 and 6.
	 */
	private static final byte[] GS_CUT_FULL_CMD = new byte[]{ 0x1D, 0x28, 0x4C, 0x02, 0x00, 0x30, 0x03 };
	private static final byte[] GS_CUT_PART_CMD = new byte[]{ 0x1D, 0x28, 0x4C, 0x04, 0x00, 0x30, 0x40, 0x4B, 0x43 };

	private static final byte[] GS_h_PREFIX = new byte[]{ 0x1D, 0x68 };					// GS h
	private static final byte[] DLE_colon_PREFIX = new byte[]{ 0x12, 0x3A };				// DC2 :

	private static final byte[] GS_f_PREFIX = new byte[]{ 0x1D, 0x66 };				// GS f
	private static final byte[] GS_H_PREFIX = new byte[]{ 0x1D, 0x48 };				// GS H

	private static final byte[] GS_p0_PREFIX = new byte[]{ 0x1D, 0x70, 0x00};
	private static final byte[] GS_o_PREFIX = new byte[]{ 0x1D, 0x6F };
	private static final byte[] GS_n_PREFIX = new byte[]{ 0x1D, 0x6E };
	private static final byte[] GS_p1_PREFIX = new byte[]{ 0x1D, 0x70, 0x01};
	private static final byte[] DLE_semicolon_PREFIX = new byte[]{ 0x12, 0x3B };	// DC2 ;
	private static final byte[] GS_p2_PREFIX = new byte[]{ 0x1D, 0x70, 0x02 };

	private static final byte[] GS_p3_PREFIX = new byte[]{ 0x1D, 0x70, 0x03 };

	/**
	 * The three GS p 4 prefixes back command types 1100 (sent alone), 1101 (speed byte appended)
	 * and 1102 (density byte appended).
	 */
	private static final byte[] GS_p4_0_PREFIX = new byte[]{ 0x1D, 0x70, 0x04, 0x00 };
	private static final byte[] GS_p4_1_PREFIX = new byte[]{ 0x1D, 0x70, 0x04, 0x01 };
	private static final byte[] GS_p4_2_PREFIX = new byte[]{ 0x1D, 0x70, 0x04, 0x02 };

	/**
	 * buildDensityCommand copies this template and replaces byte 2 with the density value.
	 */
	private static final byte[] GS_V_HEADER = new byte[]{ 0x1D, 0x56, 0x00, 0x00 };

	/**
	 * Prefix for buildPrintPositionCommand, which appends an x and a y byte.
	 */
	private static final byte[] DLE_16_PREFIX = new byte[]{ 0x10, 0x14, 0x01 };

	/**
	 * Appended whole to the init sequence when cutMode is exactly 1.
	 */
	private static final byte[] GS_40_PREFIX = new byte[]{ 0x1D, 0x28, 0x44, 0x03, 0x00, 0x14, 0x01, 0x01 };	// GS ( D

	/**
	 * Last part of the status request built in initializePrinter.
	 */
	private static final byte[] s_DLE_l0_PREFIX = new byte[]{0x12, 0x6C, 0x00 };

	private static long maxResponseTime = 0;

	/**
	 * Zero adds nothing to the init sequence, 1 appends GS_40_PREFIX, and values above 100 are
	 * read as digits naming a status byte, a bit and a wanted state.
	 */
	protected int cutMode;
	/**
	 * The value 1 makes initializePrinter derive printWidth from the status reply; any other value
	 * is copied to printWidth as is.
	 */
	protected int paperWidth;
	/**
	 * open refuses the port when this is false; it must be set before open, since unboxing a null
	 * Boolean throws NullPointerException.
	 */
	protected Boolean supportsPort;
	protected Boolean supportsBeep;
	protected Boolean supportsBarcode;
	protected Boolean supportsImage;
	protected Boolean supportsQr;
	protected Boolean supportsPageMode;
	protected Boolean supportsPulse;
	protected Boolean supportsCashDrawer;
	protected int cutOffset;
	protected int lineSpacing;
	protected int fontSize;
	protected int timeoutMs;
	protected int printSpeed;
	protected int printDensity;
	protected int printMode;
	/**
	 * Uses the same digit scheme as cutMode for values above 100; smaller values add nothing to
	 * the init sequence.
	 */
	protected int underlineMode;

	/**
	 * All arguments go to PrinterProtocol; the inherited mode and codeTable are read later by
	 * buildEscAPrefixCommand, buildLineFeedCommand and buildCutCommand.
	 */
	public EscPosPrinter(int writeTimeout, int timeout, int retryTimeout, int mode, int codeTable)
	{
		super(writeTimeout, timeout, retryTimeout, mode, codeTable);
	}

	/**
	 * Copies the template so the shared constant is never changed, and keeps only 7 bits of
	 * density: 130 becomes 2.
	 */
	private byte[] buildDensityCommand(int density) {
		byte[] cmd = new byte[GS_V_HEADER.length];
		System.arraycopy(GS_V_HEADER, 0, cmd, 0, GS_V_HEADER.length);
		cmd[2] = (byte)(density & 0x7F);
		return cmd;
	}

	/**
	 * Emits GS_p2_PREFIX, a zero byte, a width and a height. Sizes 1 to 24 give square cells from
	 * 10 to 144, sizes 25 to 30 give cells taller than wide, and any other value, including 0,
	 * sends width and height 0. For fontSize 27 the result is 1D 70 02 00 0C 1A.
	 */
	private byte[] buildFontSizeCommand(int fontSize) {
		byte[] cmd = new byte[GS_p2_PREFIX.length + 3];
		int index = 0; // Use index to keep track of our position.
		int newWidth = 0;
		int newHeight = 0;
		System.arraycopy(GS_p2_PREFIX, 0, cmd, index, GS_p2_PREFIX.length);
		index += GS_p2_PREFIX.length;
		// Fixed zero byte that always sits between the prefix and the width and height bytes.
		cmd[index++] = (byte)0;
		switch (fontSize) {
			case 1:
				newWidth = 10;
				newHeight = 10;
				break;

			case 2:
				newWidth = 12;
				newHeight = 12;
				break;

			case 3:
				newWidth = 14;
				newHeight = 14;
				break;

			case 4:
				newWidth = 16;
				newHeight = 16;
				break;

			case 5:
				newWidth = 18;
				newHeight = 18;
				break;

			case 6:
				newWidth = 20;
				newHeight = 20;
				break;

			case 7:
				newWidth = 22;
				newHeight = 22;
				break;

			case 8:
				newWidth = 24;
				newHeight = 24;
				break;

			case 9:
				newWidth = 26;
				newHeight = 26;
				break;

			case 10:
				newWidth = 32;
				newHeight = 32;
				break;

			case 11:
				newWidth = 36;
				newHeight = 36;
				break;

			case 12:
				newWidth = 40;
				newHeight = 40;
				break;

			case 13:
				newWidth = 44;
				newHeight = 44;
				break;

			case 14:
				newWidth = 48;
				newHeight = 48;
				break;

			case 15:
				newWidth = 52;
				newHeight = 52;
				break;

			case 16:
				newWidth = 64;
				newHeight = 64;
				break;

			case 17:
				newWidth = 72;
				newHeight = 72;
				break;

			case 18:
				newWidth = 80;
				newHeight = 80;
				break;

			case 19:
				newWidth = 88;
				newHeight = 88;
				break;

			case 20:
				newWidth = 96;
				newHeight = 96;
				break;

			case 21:
				newWidth = 104;
				newHeight = 104;
				break;

			case 22:
				newWidth = 120;
				newHeight = 120;
				break;

			case 23:
				newWidth = 132;
				newHeight = 132;
				break;

			case 24:
				newWidth = 144;
				newHeight = 144;
				break;

			// From size 25 on, the height differs from the width.
			case 25:
				newWidth = 8;
				newHeight = 18;
				break;

			case 26:
				newWidth = 8;
				newHeight = 32;
				break;

			case 27:
				newWidth = 12;
				newHeight = 26;
				break;

			case 28:
				newWidth = 12;
				newHeight = 36;
				break;

			case 29:
				newWidth = 16;
				newHeight = 36;
				break;

			case 30:
				newWidth = 16;
				newHeight = 48;
				break;
		}

		// Casting 132 or 144 gives a negative Java byte, but the bit pattern sent on the wire is
		// still 0x84 or 0x90.
		cmd[index++] = (byte) newWidth;
		cmd[index] = (byte) newHeight;

		return cmd;
	}

	/**
	 * Keeps only the low 8 bits of codePage: 300 is sent as 0x2C.
	 */
	private byte[] buildCodePageCommand(int codePage) {
		byte[] cmd = new byte[DLE_q_PREFIX.length + 1];
		System.arraycopy(DLE_q_PREFIX, 0, cmd, 0, DLE_q_PREFIX.length);
		cmd[DLE_q_PREFIX.length] = (byte)(codePage & 0xFF);
		return cmd;
	}

	/**
	 * x and y are cut to their low bytes, so 256 is sent as 0.
	 */
	private byte[] buildPrintAreaCommand(int x, int y) {
		byte[] cmd = new byte[ESC_A3_PREFIX.length + 2];
		System.arraycopy(ESC_A3_PREFIX, 0, cmd, 0, ESC_A3_PREFIX.length);
		cmd[ESC_A3_PREFIX.length] = (byte) (x & 0xFF);
		cmd[ESC_A3_PREFIX.length + 1] = (byte) (y & 0xFF);
		return cmd;
	}

	/**
	 * This and the other getters that return a constant hand out the shared static array, so a
	 * caller that changes the result changes every later command of that type.
	 */
	private byte[] getPaperStatusCommand() { return PAPER_STATUS_CMD; }

	/**
	 * x is taken as 1-based and sent 0-based: x = 1 sends 0, while x = 0 wraps to 0x7F after the
	 * 7-bit mask. y is only masked, so 130 sends 2.
	 */
	private byte[] buildPrintPositionCommand(int x, int y) {
		byte[] cmd = new byte[DLE_16_PREFIX.length + 2];
		System.arraycopy(DLE_16_PREFIX, 0, cmd, 0, DLE_16_PREFIX.length);
		cmd[DLE_16_PREFIX.length] = (byte) ((x - 1) & 0x7F);
		cmd[DLE_16_PREFIX.length + 1] = (byte) (y & 0x7F);
		return cmd;
	}

	/**
	 * Only 7 bits of the margin are sent: 200 becomes 72.
	 */
	private byte[] buildRightMarginCommand(int right) {
		byte[] cmd = new byte[GS_f_PREFIX.length + 1];
		System.arraycopy(GS_f_PREFIX, 0, cmd, 0, GS_f_PREFIX.length);
		cmd[GS_f_PREFIX.length] = (byte) (right & 0x7F);
		return cmd;
	}

	/**
	 * Same 7-bit masking as the right margin: 128 becomes 0.
	 */
	private byte[] buildLeftMarginCommand(int left) {
		byte[] cmd = new byte[GS_H_PREFIX.length + 1];
		System.arraycopy(GS_H_PREFIX, 0, cmd, 0, GS_H_PREFIX.length);
		cmd[GS_H_PREFIX.length] = (byte) (left & 0x7F);
		return cmd;
	}

	/**
	 * The parameter byte is 0 when cutParam is 1 or codeTable is not 1, and 1 only when codeTable
	 * is 1 and cutParam is anything else. getSpecialCommandBytes passes 0, so with codeTable 1 the
	 * init sequence gets FS C 1.
	 */
	private byte[] buildCutCommand(int cutParam) {
		byte[] cmd = new byte[FS_C_PREFIX.length + ONE_BYTE_3.length];
		System.arraycopy(FS_C_PREFIX, 0, cmd, 0, FS_C_PREFIX.length);
		if (cutParam == 1 || codeTable != 1)
		{
			System.arraycopy(ZERO_BYTE_2, 0, cmd, FS_C_PREFIX.length, ZERO_BYTE_2.length);
		}
		else
		{
			System.arraycopy(ONE_BYTE_3, 0, cmd, FS_C_PREFIX.length, ONE_BYTE_3.length);
		}
		return cmd;
	}

	private byte[] getCutPartialCommand() {
		return GS_CUT_PART_CMD;
	}

	private byte[] getCutFullCommand() {
		return GS_CUT_FULL_CMD;
	}

	/**
	 * Three bytes, with the value cut to 7 bits.
	 */
	private byte[] buildGsNCommand(int value) {
		byte[] cmd = new byte[GS_n_PREFIX.length + 1];
		System.arraycopy(GS_n_PREFIX, 0, cmd, 0, GS_n_PREFIX.length);
		cmd[GS_n_PREFIX.length] = (byte) (value & 0x7F);
		return cmd;
	}

	/**
	 * Three bytes, with the value cut to 7 bits.
	 */
	private byte[] buildGsOCommand(int value) {
		byte[] cmd = new byte[GS_o_PREFIX.length + 1];
		System.arraycopy(GS_o_PREFIX, 0, cmd, 0, GS_o_PREFIX.length);
		cmd[GS_o_PREFIX.length] = (byte) (value & 0x7F);
		return cmd;
	}

	/**
	 * Emits GS k and the 7-bit type, plus the low byte of extra only for types 72 and 73: type 73
	 * with extra 300 gives 1D 6B 49 2C, while type 65 gives 1D 6B 41.
	 */
	private byte[] buildImageCommand(int type, int extra) {
		byte[] cmd;

		// Types 72 and 73 take an extra full-byte parameter. For other types extra is ignored.
		if (type == 72 || type == 73) {
			cmd = new byte[GS_k_PREFIX.length + 2];
		}
		else {
			cmd = new byte[GS_k_PREFIX.length + 1];
		}

		int index = 0; // Use index to keep track of our position.
		System.arraycopy(GS_k_PREFIX, 0, cmd, index, GS_k_PREFIX.length);
		index += GS_k_PREFIX.length;
		cmd[index++] = (byte) (type & 0x7F);
		if (type == 72 || type == 73) {
			cmd[index] = (byte) (extra & 0xFF);
		}

		return cmd;
	}

	/**
	 * Appends the low byte of printDensity to the GS p 4 2 prefix; used for command type 1102.
	 */
	private byte[] buildSetDensity(int printDensity)
	{
		byte[] cmd = new byte[GS_p4_2_PREFIX.length + 1];
		int length = GS_p4_2_PREFIX.length;

		System.arraycopy(GS_p4_2_PREFIX, 0, cmd, 0, length);
		cmd[length] = (byte)(printDensity & 0xFF);

		return cmd;
	}

	/**
	 * Returns a fresh copy of the four-byte prefix on each call, unlike the getters that return
	 * shared arrays.
	 */
	private byte[] getResetCommand()
	{
		byte[] cmd = new byte[GS_p4_0_PREFIX.length];
		System.arraycopy(GS_p4_0_PREFIX, 0, cmd, 0, GS_p4_0_PREFIX.length);
		return cmd;
	}

	/**
	 * Appends the low byte of printSpeed to the GS p 4 1 prefix; used for command type 1101.
	 */
	private byte[] buildPrintSpeedCommand(int printSpeed)
	{
		byte[] cmd = new byte[GS_p4_1_PREFIX.length + 1];
		int length = GS_p4_1_PREFIX.length;

		System.arraycopy(GS_p4_1_PREFIX, 0, cmd, 0, length);
		cmd[length] = (byte)(printSpeed & 0xFF);

		return cmd;
	}

	/**
	 * Appends the low byte of printDensity to GS p 3; used for command type 1000, unlike
	 * buildSetDensity for type 1102.
	 */
	private byte[] buildSetDensityCommand(int printDensity) {
		byte[] cmd = new byte[GS_p3_PREFIX.length + 1];
		System.arraycopy(GS_p3_PREFIX, 0, cmd, 0, GS_p3_PREFIX.length);
		cmd[GS_p3_PREFIX.length] = (byte) (printDensity & 0xFF);
		return cmd;
	}

	/**
	 * Each of the four coordinates is cut to 7 bits, so values from 128 upward wrap.
	 */
	private byte[] buildGraphicsRectCommand(int x1, int y1, int x2, int y2)
	{
		byte[] cmd = new byte[GS_p0_PREFIX.length + 4];
		int index = 0; // Use index to keep track of our position.
		System.arraycopy(GS_p0_PREFIX, 0, cmd, index, GS_p0_PREFIX.length);
		index += GS_p0_PREFIX.length;
		cmd[index] = (byte) (x1 & 0x7F);
		cmd[index + 1] = (byte) (y1 & 0x7F);
		cmd[index + 2] = (byte) (x2 & 0x7F);
		cmd[index + 3] = (byte) (y2 & 0x7F);
		return cmd;
	}

	/**
	 * x and y are cut to 7 bits and followed by a fixed 0 and 0x4D.
	 */
	private byte[] buildRasterRectCommand(int x, int y, int mode)
	{
		byte[] cmd = new byte[GS_p1_PREFIX.length + 4];
		int index = 0; // Use index to keep track of our position.
		System.arraycopy(GS_p1_PREFIX, 0, cmd, index, GS_p1_PREFIX.length);
		index += GS_p1_PREFIX.length;
		cmd[index] = (byte) (x & 0x7F);
		cmd[index + 1] = (byte) (y & 0x7F);
		cmd[index + 2] = (byte) 0;
		cmd[index + 3] = (byte) 0x4D;
		return cmd;
	}

	/**
	 * The mode byte follows the prefix, then the width in bytes and the height in dots, each
	 * little-endian. Width is rounded up to whole bytes: x = 385 gives 49 bytes, sent as 31 00,
	 * and y = 300 is sent as 2C 01.
	 */
	private byte[] buildRasterImageCommand(int x, int y, int mode)
	{
		byte[] cmd = new byte[GS_V_PREFIX.length + 5];
		int index = 0; // Use index to keep track of our position.
		System.arraycopy(GS_V_PREFIX, 0, cmd, index, GS_V_PREFIX.length);
		index += GS_V_PREFIX.length;
		cmd[index++] = (byte) (mode & 0xFF);
		int w = x / 8;
		if (x % 8 != 0) {
			w++;
		}
		byte p1 = (byte) ((w % 256) & 0xFF);
		byte p2 = (byte) ((w / 256) & 0xFF);
		cmd[index++] = p1;
		cmd[index++] = p2;
		p1 = (byte) ((y % 256) & 0xFF);
		p2 = (byte) ((y / 256) & 0xFF);
		cmd[index++] = p1;
		cmd[index] = p2;
		return cmd;
	}

	/**
	 * Copies PRINT_AREA_HEADER and replaces bytes 7 and 8 with the low bytes of x and y.
	 */
	private byte[] buildDrawToCommand(int x, int y) {
		byte[] cmd = new byte[PRINT_AREA_HEADER.length];
		System.arraycopy(PRINT_AREA_HEADER, 0, cmd,0, cmd.length);
		cmd[7] = (byte) (x & 0xFF);
		cmd[8] = (byte) (y & 0xFF);
		return cmd;
	}

	/**
	 * The size is cut to 7 bits before it is appended.
	 */
	private byte[] buildBarcodeStyleCommand(int size) {
		byte[] cmd = new byte[DLE_semicolon_PREFIX.length + 1];
		System.arraycopy(DLE_semicolon_PREFIX, 0, cmd, 0, DLE_semicolon_PREFIX.length);
		cmd[DLE_semicolon_PREFIX.length] = (byte) (size & 0x7F);
		return cmd;
	}

	private byte[] getStatusRequestCommand()
	{
		return STATUS_REQUEST_CMD;
	}

	/**
	 * Trace for width 100, height 50: widthBytes is 13, and the length 13 * 50 + 11 = 661 is
	 * written as 95 02 00 00; the padded width 104 goes out as 68 00 and the height as 32 00. x
	 * and y keep only their low bytes.
	 */
	private byte[] buildPageLayoutCommand(int x, int y, int width, int height) {
		byte[] cmd;
		cmd = new byte[RASTER_HEADER.length];
		System.arraycopy(RASTER_HEADER, 0, cmd, 0, RASTER_HEADER.length);

		int widthBytes = width / 8;
		if (width % 8 != 0) {
			widthBytes++;
		}

		int l = (widthBytes * height) + 11;
		byte p1 = (byte) ((l % 256) & 0xFF);
		byte p2 = (byte) ((l / 256) & 0xFF);
		byte p3 = (byte) ((l / 65536) & 0xFF);
		byte p4 = (byte) ((l / 16777216) & 0xFF);
		cmd[3] = p1;
		cmd[4] = p2;
		cmd[5] = p3;
		cmd[6] = p4;
		cmd[10] = (byte) (x & 0xFF);
		cmd[11] = (byte) (y & 0xFF);

		// l is reused here for the width rounded up to a whole number of bytes, expressed in dots.
		l = widthBytes * 8;
		p1 = (byte) ((l % 256) & 0xFF);
		p2 = (byte) ((l / 256) & 0xFF);
		p3 = (byte) ((height % 256) & 0xFF);
		p4 = (byte) ((height / 256) & 0xFF);
		cmd[13] = p1;
		cmd[14] = p2;
		cmd[15] = p3;
		cmd[16] = p4;
		return cmd;
	}

	/**
	 * Both parameters keep their full low byte, unlike most builders, which mask to 7 bits.
	 */
	private byte[] buildSpacingCommand(int first, int second) {
		byte[] cmd = new byte[GS_1_PREFIX.length + 2];
		System.arraycopy(GS_1_PREFIX, 0, cmd, 0, GS_1_PREFIX.length);
		cmd[GS_1_PREFIX.length] = (byte) (first & 0xFF);
		cmd[GS_1_PREFIX.length + 1] = (byte) (second & 0xFF);
		return cmd;
	}

	/**
	 * Always three bytes, ending in 0x01 or 0x00; enable must not be null, since unboxing it
	 * throws NullPointerException.
	 */
	private byte[] buildBooleanCommand(Boolean enable) {
		byte[] cmd = new byte[DLE_PREFIX.length + ONE_BYTE.length];
		System.arraycopy(DLE_PREFIX, 0, cmd, 0, DLE_PREFIX.length);
		System.arraycopy((enable) ? ONE_BYTE : ZERO_BYTE, 0, cmd,
			DLE_PREFIX.length, (enable) ? ONE_BYTE.length : ZERO_BYTE.length);
		return cmd;
	}

	private byte[] buildEnableCommand() {
		return buildBooleanCommand(true);
	}

	private byte[] getPrinterIdQuery() {
		return PRINTER_ID_QUERY_CMD;
	}

	private byte[] getStatusQuery() {
		return GS_CURLY_PREFIX;
	}

	/**
	 * Serializes a FrameHeader built with 64; getCommand uses it for type 1001 on TcpManager
	 * connections.
	 */
	private byte[] buildAutoStatus64Command()
	{
		FrameHeader header = new FrameHeader((byte)64);
		return header.toBytes();
	}

	/**
	 * Serializes a FrameHeader built with 0; getCommand uses it for type 1 on TcpManager
	 * connections.
	 */
	private byte[] buildAutoStatus0Command()
	{
		FrameHeader header = new FrameHeader((byte)0);
		return header.toBytes();
	}

	private byte[] buildSetStatusCommand(int param1, int param2) {
		byte[] cmd = new byte[RESET_MODE_HEADER.length];
		System.arraycopy(RESET_MODE_HEADER, 0, cmd, 0, RESET_MODE_HEADER.length);
		cmd[7] = (byte) (param1 & 0xFF);
		cmd[8] = (byte) (param2 & 0xFF);
		return cmd;
	}

	/**
	 * Appends the full low byte of mode to GS { 2.
	 */
	private byte[] buildSetModeCommand(int mode) {
		byte[] cmd = new byte[GS_2_PREFIX.length + 1];
		System.arraycopy(GS_2_PREFIX, 0, cmd, 0, GS_2_PREFIX.length);
		cmd[GS_2_PREFIX.length] = (byte) (mode & 0xFF);
		return cmd;
	}

	private byte[] getGraphicsModeCommand()
	{
		return DLE_STAR_PREFIX;
	}

	private byte[] getPrintEndCommand()
	{
		return RESET_TEXT_CMD;
	}

	private byte[] getFormFeedCommand()
	{
		return FS_DOT_CMD;
	}

	private byte[] getBarcodeCommand()
	{
		return DLE_6_PREFIX;
	}

	/**
	 * Produces the same three bytes that initializePrinter writes before its ID query; used for
	 * command type 1 when the manager is not a TcpManager.
	 */
	private byte[] buildCodePageStart() {
		byte[] cmd = new byte[ASB_ENABLE_PREFIX.length + FF_BYTE.length];
		System.arraycopy(ASB_ENABLE_PREFIX, 0, cmd, 0, ASB_ENABLE_PREFIX.length);
		System.arraycopy(FF_BYTE, 0, cmd, ASB_ENABLE_PREFIX.length, FF_BYTE.length);
		return cmd;
	}

	private byte[] buildCodePageNumber(int codePage)
	{
		byte[] cmd = new byte[GS_h_PREFIX.length + 1];

		System.arraycopy(GS_h_PREFIX, 0, cmd, 0, GS_h_PREFIX.length);
		cmd[cmd.length - 1] = (byte)(codePage & 0xFF);
		return cmd;
	}

	private byte[] buildBarcodeWidthCommand(int value)
	{
		byte[] cmd = new byte[GS_w_PREFIX.length + 1];
		int i = GS_w_PREFIX.length;

		System.arraycopy(GS_w_PREFIX, 0, cmd, 0, i);
		cmd[i] = (byte)(value & 0x7F);

		return cmd;
	}

	/**
	 * Subtracts 11 and keeps 7 bits: 12 sends 1, 11 sends 0, and 10 wraps to 0x7F.
	 */
	private byte[] buildFontSizeNumber(int fontSize)
	{
		byte[] cmd = new byte[DLE_colon_PREFIX.length + 1];
		int i = DLE_colon_PREFIX.length;

		System.arraycopy(DLE_colon_PREFIX, 0, cmd, 0, i);
		cmd[i] = (byte)((fontSize - 11) & 0x7F);
		return cmd;
	}

	/**
	 * Appends the full low byte of dots to ESC a.
	 */
	private byte[] buildFeedDotsCommand(int dots)
	{
		byte[] cmd = new byte[ESC_A_PREFIX.length + 1];

		System.arraycopy(ESC_A_PREFIX, 0, cmd, 0, ESC_A_PREFIX.length);
		cmd[cmd.length - 1] = (byte)(dots & 0xFF);
		return cmd;
	}

	/**
	 * Halves each argument, rounding up, before taking the low byte: 5 becomes 3, 4 becomes 2, and
	 * 255 becomes 128.
	 */
	private byte[] buildMarginsCommand(int arg1, int arg2)
	{
		byte[] cmd = new byte[ESC_RS_PREFIX.length + 2];

		int i = ESC_RS_PREFIX.length;
		System.arraycopy(ESC_RS_PREFIX, 0, cmd, 0, i);
		cmd[i++] = (byte)(((arg1 + 1) / 2) & 0xFF);
		cmd[i] = (byte)(((arg2 + 1) / 2) & 0xFF);

		return cmd;
	}

	/**
	 * Emits ESC t followed by the low byte of the inherited codeTable; it is part of the init
	 * sequence and backs command type 101.
	 */
	protected byte[] buildLineFeedCommand() {
		byte[] cmd = new byte[CODE_PAGE_PREFIX.length + 1];
		int i = CODE_PAGE_PREFIX.length;
		System.arraycopy(CODE_PAGE_PREFIX, 0, cmd, 0, i);
		cmd[i] = (byte)(codeTable & 0xFF);
		return cmd;
	}

	/**
	 * Only delegates to PrinterProtocol.
	 */
	@Override
	public void connect(int model, ManagerBase mgr, String param) throws ErrorCodeException
	{
		super.connect(model, mgr, param);
	}

	/**
	 * The -1 error is raised before PrinterProtocol.open runs, so a refused port is never opened.
	 */
	@Override
	public void open(Port portName, CloseRunTable runTable) throws ErrorCodeException {
		if (!supportsPort)
			throw new ErrorCodeException(-1, "The port which cannot be used was specified.");
		super.open(portName, runTable);
	}

	/**
	 * Emits ESC R followed by the low byte of the inherited mode; it is part of the init sequence
	 * and backs command type 100.
	 */
	protected byte[] buildEscAPrefixCommand() {
		byte[] pfCmd = new byte[SET_CHARSET_PREFIX.length + 1];
		System.arraycopy(SET_CHARSET_PREFIX,0,pfCmd,0,SET_CHARSET_PREFIX.length);
		pfCmd[pfCmd.length - 1] = (byte)(mode & 0xFF);
		return pfCmd;
	}

	/**
	 * This method will try to reset the printer port.
	 * @param forOpen whether to wait for the printer to answer again on Bluetooth and USB ports.
	 */
	@Override
	public void resetPrinter(boolean forOpen) throws ErrorCodeException
	{
		// Entry and exit are logged with levels 0 and 1; the exit log sits in the finally block so
		// it runs on every path.
		DebugLog.log("EscPosPrinter", "restPrinter", 0);
		if (!isOpen())
			throw new ErrorCodeException(-12, "Port closed.");

		try
		{
			// The support flag for 12 is read before anything is sent, because the TCP branch
			// clears it later with setSupported.
			boolean needReset = isSupported(12);

			manager.readBytes(false);
			// USB ports only get a speed change; every other manager first receives the type-1001
			// command.
			if (manager instanceof UsbSerialPort)
			{
				manager.setSpeed(writeTimeout);
			}
			else
			{
				DebugLog.log("EscPosPrinter", "send reset command start.", 2);
				sendCommand(12, needReset, buildCommand(1001), writeTimeout);
				DebugLog.log("EscPosPrinter", "send reset command success.", 2);
				manager.setSpeed(writeTimeout);
			}

			// Fixed one-second pause before any polling begins.
			Thread.sleep(1000);

			// The wait window is at least 20 seconds and grows to retryTimeout when that is
			// longer: 30000 gives 30 s, 5000 gives 20 s.
			int diff = 20000;

			if (retryTimeout > diff)
				diff = retryTimeout;

			// Bluetooth and USB managers are polled only when forOpen is true; otherwise the
			// method returns after the pause and the finally block disables the manager.
			if ((manager instanceof BluetoothPrinter) || (manager instanceof UsbSerialPort))
			{
				if (forOpen)
				{
					boolean answered = false;
					Date d = new Date();
					while (new Date().getTime() - d.getTime() < diff)
					{
						try
						{
							// Polling goes on while a non-USB manager still reports itself enabled
							// or the printer ID differs from modelId; for USB only the ID is
							// checked.
							if ((!(manager instanceof UsbSerialPort) && manager.isEnabled()) || (getPrinterId() != modelId))
							{
								Thread.sleep(100);
								continue;
							}

							answered = true;
							break;
						}
						catch (Exception e)
						{
							// When polling throws, a Bluetooth manager is re-enabled and the loop
							// retries at once, without the 100 ms sleep.
							if (manager instanceof BluetoothPrinter)
								manager.setEnabled(true);
						}
					}

					// The window passed without a matching ID, so the manager is disabled and -201
					// is raised.
					if (!answered)
					{
						if (manager.isEnabled())
							manager.setEnabled(false);
						throw new ErrorCodeException(-201, "Response has not been gotten.");
					}
				}
			}
			else
			{
				// Any manager that is neither Bluetooth nor USB is cast to TcpManager below, so
				// another type here would throw ClassCastException.
				manager.onReset();
				setSupported(12, false);

				boolean answered = false;
				manager.setEnabled(false);
				long start = new Date().getTime();
				((TcpManager)manager).setSuppressCleanup(true);
				while (new Date().getTime() < start + diff)
				{
					try
					{
						// Once the ID matches, the loop waits in 500 ms steps until getStatus is
						// non-zero; at least one 500 ms sleep always happens, and reaching the
						// deadline first counts as no answer.
						if (getPrinterId() == modelId)
						{
							// Wait until the port reports data, or give up at the deadline.
							boolean timedOut = false;
							do
							{
								if (new Date().getTime() >= start + diff)
								{
									timedOut = true;
									break;
								}

								Thread.sleep(500);
							}
							while (manager.getStatus() == 0);

							answered = !timedOut;
							break;
						}
					}
					catch (Exception e)
					{
						// A failed ID query is only logged; the loop sleeps 100 ms and tries again
						// until the deadline.
						DebugLog.logMessage("EscPosPrinter", "resetPrinter", 2, "Failed to get response request. " + e.getMessage());
					}

					try
					{
						Thread.sleep(100);
					}
					catch (Exception e)
					{
						DebugLog.logMessage("EscPosPrinter", "resetPrinter", 2, "Failed to sleep. " + e.getMessage());
					}
				}

				((TcpManager)manager).setSuppressCleanup(false);
				// Without an answer the manager is disabled and -201 is raised, as in the
				// Bluetooth and USB branch.
				if (!answered)
				{
					if (manager.isEnabled())
						manager.setEnabled(false);
					throw new ErrorCodeException(-201, "Response has not been gotten.");
				}
			}
		}
		catch (InterruptedException e)
		{
			// An interrupt ends the reset with an exception, keeps the interrupt flag set, and the
			// finally block still disables the manager.
			e.printStackTrace();
			Thread.currentThread().interrupt();
			throw new ErrorCodeException(-201, "Response has not been gotten.");
		}
		finally
		{
			// Runs on success as well, so every path through this method leaves the manager
			// disabled.
			manager.setEnabled(false);
			DebugLog.log("EscPosPrinter", "restPrinter", 1);
		}
	}

	/**
	 * Protected so a subclass can change the bytes placed into the init sequence; here it is the
	 * cut command built with parameter 0.
	 */
	protected byte[] getSpecialCommandBytes() {
		return buildCutCommand(0);
	}

	/**
	 * Prepares the receive buffer for the given response kind and parses the response.
	 */
	@Override
	protected void analyzeReceiveData(int[] rtnVal, byte[] responseData, int kind)
	{
		// Each known kind gets a fresh receiveBuffer and receiveIndex 0 before parsing; any other
		// kind keeps the previous buffer and index.
		DebugLog.log("EscPosPrinter", "analyzeReceiveData", 0);

		switch (kind)
		{
			// TCP replies are 'S'-framed and need 21 bytes; other managers collect 8 nibbles.
			case 1:
				if ((manager instanceof TcpManager))
					receiveBuffer = new byte[21];
				else
					receiveBuffer = new byte[8];

				receiveIndex = 0;
				break;

			// Bluetooth and USB replies of kind 1001 are matched on single marker bytes and never
			// touch this one-byte buffer.
			case 1001:
				if ((manager instanceof TcpManager))
					receiveBuffer = new byte[21];
				else
					receiveBuffer = new byte[1];

				receiveIndex = 0;
				DebugLog.logMessage("EscPosPrinter", "analyzeReceiveData", 2, "mReceiveData = " + receiveBuffer.toString());
				break;

			case 1200:
				receiveBuffer = new byte[5];
				receiveIndex = 0;
				break;

			// Kinds 3 to 5 collect eight nibbles that checkPrinterResponse packs into one int.
			case 3:
			case 4:
			case 5:
				receiveBuffer = new byte[8];
				receiveIndex = 0;
				break;

			// Kind 8 collects 80 nibbles, which become 40 values.
			case 8:
				receiveBuffer = new byte[82];
				receiveIndex = 0;
				break;

			// Kind 9, the printer ID, needs only two nibbles.
			case 9:
				receiveBuffer = new byte[4];
				receiveIndex = 0;
				break;
		}

		// The boolean result is dropped; callers read the outcome from rtnVal.
		checkPrinterResponse(rtnVal, responseData, kind);
		DebugLog.log("EscPosPrinter", "analyzeReceiveData:Receive >>>>>>>>>> max time=" + maxResponseTime, 1);
	}

	/**
	 * This method will return the current printer ID.
	 * @return The printer ID.
	 */
	protected byte getPrinterId() throws ErrorCodeException
	{
		DebugLog.log("EscPosPrinter", "getPrinterId", 0);
		// RESPONSE and END_BYTE are the frame start and end markers handed to sendAndReceive, the
		// same 0x0E and 0x00 that checkPrinterResponse uses.
		final byte RESPONSE = 0x0E;
		final byte END_BYTE = 0x00;

		byte[] responseData = sendAndReceive(new byte[]{ 0x1D, 0x49, 0x01 }, RESPONSE, END_BYTE, 1000, 1000);
		DebugLog.log("EscPosPrinter", "getPrinterId", 1);

		// The printer ID is sent as two nibbles.
		byte results = (byte) ((((int)responseData[2] & 0x0F) << 4) + ((int)responseData[1] & 0x0F));

		return results;
	}

	@Override
	public byte[] getCommand(int commandType, int paramOne, int paramTwo, int paramThree, int paramFour)
	{
		byte[] cmdData;

		// Unknown types fall to default; several types return shared static arrays rather than
		// copies.
		switch (commandType)
		{
			// TcpManager gets the FrameHeader(0) bytes; other managers get the ASB bytes followed
			// by 0xFF.
			case 1:
				cmdData = manager instanceof TcpManager ? buildAutoStatus0Command() : buildCodePageStart();
				break;

			case 2:
				cmdData = buildCodePageCommand(paramOne);
				break;

			case 3:
				cmdData = getGraphicsModeCommand();
				break;

			case 4:
				cmdData = getBarcodeCommand();
				break;

			case 5:
				cmdData = getCutFullCommand();
				break;

			case 6:
				cmdData = getCutPartialCommand();
				break;

			case 8:
				cmdData = getPaperStatusCommand();
				break;

			case 9:
				cmdData = getPrinterIdQuery();
				break;

			case 10:
				cmdData = buildPageLayoutCommand(paramOne, paramTwo, paramThree, paramFour);
				break;

			case 11:
				cmdData = buildSetStatusCommand(paramOne, paramTwo);
				break;

			case 12:
				cmdData = buildDrawToCommand(paramOne, paramTwo);
				break;

			case 13:
				cmdData = getStatusRequestCommand();
				break;

			case 20:
				cmdData = buildSpacingCommand(paramOne, paramTwo);
				break;

			case 21:
				cmdData = buildSetModeCommand(paramOne);
				break;

			case 100:
				cmdData = buildEscAPrefixCommand();
				break;

			case 101:
				cmdData = buildLineFeedCommand();
				break;

			case 102:
				cmdData = buildCutCommand(paramOne);
				break;

			case 103:
				cmdData = getFormFeedCommand();
				break;

			case 200:
				cmdData = buildRasterImageCommand(paramOne, paramTwo, paramThree);
				break;

			case 300:
				cmdData = getStatusQuery();
				break;

			case 400:
				cmdData = buildEnableCommand();
				break;

			case 500:
				cmdData = buildImageCommand(paramOne, paramTwo);
				break;

			case 501:
				cmdData = buildBarcodeWidthCommand(paramOne);
				break;

			case 502:
				cmdData = buildCodePageNumber(paramOne);
				break;

			case 503:
				cmdData = buildFeedDotsCommand(paramOne);
				break;

			case 504:
				cmdData = buildFontSizeNumber(paramOne);
				break;

			case 505:
				cmdData = buildRightMarginCommand(paramOne);
				break;

			case 506:
				cmdData = buildLeftMarginCommand(paramOne);
				break;

			case 600:
				cmdData = buildGraphicsRectCommand(paramOne, paramTwo, paramThree, paramFour);
				break;

			case 601:
				cmdData = buildGsOCommand(paramOne);
				break;

			case 602:
				cmdData = buildGsNCommand(paramOne);
				break;

			case 700:
				cmdData = buildRasterRectCommand(paramOne, paramTwo, paramThree);
				break;

			case 701:
				cmdData = buildBarcodeStyleCommand(paramOne);
				break;

			case 800:
				cmdData = buildDensityCommand(paramOne);
				break;

			case 801:
				cmdData = buildPrintPositionCommand(paramOne, paramTwo);
				break;

			case 802:
				cmdData = buildMarginsCommand(paramOne, paramTwo);
				break;

			case 803:
				cmdData = buildPrintAreaCommand(paramOne, paramTwo);
				break;

			case 900:
				cmdData = buildFontSizeCommand(paramOne);
				break;

			case 1000:
				cmdData = buildSetDensityCommand(paramOne);
				break;

			// TcpManager gets the FrameHeader(64) bytes; other managers get RESET_TEXT_CMD.
			case 1001:
				cmdData = manager instanceof TcpManager ? buildAutoStatus64Command() : getPrintEndCommand();
				break;

			case 1100:
				cmdData = getResetCommand();
				break;

			case 1101:
				cmdData = buildPrintSpeedCommand(paramOne);
				break;

			case 1102:
				cmdData = buildSetDensity(paramOne);
				break;

			// Unknown types yield an empty array, never null.
			default:
				cmdData = new byte[]{};
				break;
		}
		return cmdData;
	}

	/**
	 * Only kind 9 gets a fresh four-byte buffer; any other kind parses into whatever buffer and
	 * index are left from earlier calls.
	 */
	protected void analyzeResponseSimple(int[] rtnVal, byte[] receivedData, int kind, int responseLength)
	{
		DebugLog.log("EscPosPrinter", "analyzeReceiveData", 0);

		if (kind == 9)
		{
			receiveBuffer = new byte[4];
			receiveIndex = 0;
		}

		checkPrinterResponse(rtnVal, receivedData, kind);
		DebugLog.log("EscPosPrinter", "analyzeReceiveData:Receive >>>>>>>>>> max time=" + maxResponseTime, 1);
	}

	/**
	 * The buffer is resized only for length 2000, and parseResponseBuffer rejects any other
	 * length, so only 2000 can return true.
	 */
	protected boolean analyzeResponseBuffer(byte[] rtnVal, byte[] responseData, int responseLength)
	{
		if (responseLength == 2000)
		{
			receiveBuffer = new byte[80];
			receiveIndex = 0;
		}

		return parseResponseBuffer(rtnVal, responseData, responseLength);
	}

	/**
	 * Checks the printer ID (resetting the printer if needed), reads the printer
	 * settings and sends the initial command sequence.
	 */
	@Override
	public void initializePrinter(int model, int param) throws ErrorCodeException
	{
		int[] rtnVal = new int[1];
		boolean result;
		// The ID query uses 3000 ms for both its send and receive timeouts.
		int idCmdTo = 3000;

		// Holds the 40 bytes decoded from the 80-nibble status reply; cutMode and underlineMode
		// index it with their hundreds digit.
		byte[] buff = new byte[40];

		long stNow;
		DebugLog.logMessage("EscPosPrinter", "initializePrinter", 2,"analyzeReceiveData Start");

		stNow = new Date().getTime();
		// Waits up to 3 s for the port, leaving early only after 500 ms have passed and getStatus
		// is non-zero.
		while (3000 > new Date().getTime() - stNow)
		{
			try
			{
				Thread.sleep(100);
			}
			catch (InterruptedException e) {}

			if ((new Date().getTime() - stNow > 500) && (manager.getStatus() != 0))
				break;
		}

		try
		{
			byte[] cmdData = concat(null, ASB_ENABLE_PREFIX);
			cmdData = concat(cmdData, FF_BYTE);
			manager.writeData(1, cmdData, writeTimeout);
			byte[] printerId = sendAndReceive(PRINTER_ID_QUERY_CMD, (byte) 0x0E, (byte) 0x00, idCmdTo, idCmdTo);

			if (printerId != null)
			{
				// Kind 9 makes analyzeResponseSimple set up a four-byte buffer before the two ID
				// nibbles are decoded into rtnVal[0].
				analyzeResponseSimple(rtnVal, printerId, 9, 10000);
				DebugLog.logMessage("EscPosPrinter", "initializePrinter", 2, "analyzeReceiveData End");
				result = rtnVal[0] == modelId;
			}
			else
			{
				result = false;
			}
		}
		catch (Exception e)
		{
			result = false;
		}

		if (!result)
		{
			long time = new Date().getTime();

			// Each pass resets the printer, waits for the port as above and queries the ID again,
			// until retryTimeout ms have passed since the loop began; a retryTimeout of 0 or less
			// skips the loop.
			while (retryTimeout > new Date().getTime() - time)
			{
				try
				{
					resetPrinter(true);
					stNow = new Date().getTime();

					while (3000 > new Date().getTime() - stNow)
					{
						try
						{
							Thread.sleep(100);
						}
						catch (InterruptedException e) {}

						if ((new Date().getTime() - stNow > 500) && (manager.getStatus() != 0))
							break;
					}

					isSupported(1);
					analyzeReceiveData(rtnVal, sendAndReceive(PRINTER_ID_QUERY_CMD, (byte) 0x0E, (byte) 0x00, idCmdTo, idCmdTo), 9);

					// A mismatched model is raised as -9999 and caught below, so it only escapes
					// once the retry window has run out.
					if (rtnVal[0] != modelId)
						throw new ErrorCodeException(-9999, "Parameter is invalid.:Printer model does not match.");

					break;
				}
				catch (ErrorCodeException e)
				{
					// After the window the last error is rethrown; before that the loop sleeps 100
					// ms and tries again.
					if (retryTimeout <= new Date().getTime() - time)
						throw e;

					try
					{
						Thread.sleep(100);
					}
					catch (InterruptedException e1) {}
				}
			}
		}

		byte[] cmdData1BB = new byte[0];
		cmdData1BB = concat(cmdData1BB, ASB_ENABLE_PREFIX);
		cmdData1BB = concat(cmdData1BB, FF_BYTE);
		cmdData1BB = concat(cmdData1BB, DLE_S_PREFIX);
		cmdData1BB = concat(cmdData1BB, ONE_BYTE_2);
		cmdData1BB = concat(cmdData1BB, s_DLE_l0_PREFIX);

		// A status reply that parses sets result to true even when the ID check above did not;
		// otherwise result keeps the ID outcome.
		byte[] printerStatus = sendAndReceive(cmdData1BB,(byte)0x0E,(byte)0, writeTimeout, timeout);

		if ((printerStatus != null) && analyzeResponseBuffer(buff, printerStatus, 2000))
			result = true;

		if (result)
		{
			if (paperWidth == 1)
			{
				// Bits 3 and 4 of status byte 3 pick the width: buff[3] = 0x1A masks to 0x18 and
				// gives 576 dots, 0x0C masks to 0x08 and gives 512.
				byte width = (byte) (buff[3] & 0x18);
				switch (width)
				{
					case 0x00:
						printWidth = 360;
						break;

					case 0x08:
						printWidth = 512;
						break;

					case 0x10:
						printWidth = 432;
						break;

					case 0x18:
						printWidth = 576;
						break;

					default:
						printWidth = 576;
						break;
				}
			}
			else
			{
				printWidth = paperWidth;
			}
		}

		if (result)
		{
			// Fixed order: ESC @, DC2 = 1, ESC R with mode, ESC t with codeTable, the special
			// bytes and FS . come before any cutMode or underlineMode additions.
			byte[] initCommand = concat(INIT_PRINTER_CMD, DLE_PREFIX);
			initCommand = concat(initCommand, ONE_BYTE);
			initCommand = concat(initCommand, buildEscAPrefixCommand());
			initCommand = concat(initCommand, buildLineFeedCommand());
			initCommand = concat(initCommand, getSpecialCommandBytes());
			initCommand = concat(initCommand, FS_DOT_CMD);

			if (cutMode != 0)
			{
				if (cutMode == 1)
				{
					initCommand = concat(initCommand, GS_40_PREFIX);
				}
				else if (cutMode > 100)
				{
					// cutMode encodes byte position (hundreds), bit number (tens) and wanted state (ones).
					int locate = cutMode / 100;
					boolean enable;
					// Trace cutMode 231: locate is 2, the tens digit 3 gives mask 0x04, and the
					// ones digit 1 asks for that bit set. The tens digit must be 1 to 8, and
					// locate 1 to 40, to stay inside buff.
					byte mask = (byte)(0x01 << ((cutMode % 100) / 10 - 1));
					if (cutMode % 10 == 1)
					{
						// For a wanted set bit, enable is true when buff[locate - 1] lacks it; for
						// a wanted clear bit the mask is inverted and enable is true when the bit
						// is set.
						enable = (byte)(buff[locate - 1] & mask) != mask;
					}
					else
					{
						mask = (byte)(0xFF - mask);
						enable = (byte)(buff[locate - 1] | mask) != mask;
					}

					// The update is added only when the printer's current bit differs from the
					// wanted state, so a repeated init sends nothing extra.
					if (enable)
					{
						byte[] tmp = new byte[statusBuffer.length];
						System.arraycopy(buff, 0, tmp, 0, tmp.length);
						// Byte 2 becomes 0x80 plus the byte position, 0x82 for locate 2; byte 3 is
						// the current status byte with the chosen bit set or cleared.
						statusBuffer[2] = (byte)(0x80 | locate);
						if ((cutMode % 10) == 1)
						{
							statusBuffer[3] = (byte)(buff[locate - 1] | mask);
						}
						else
						{
							statusBuffer[3] = (byte)(buff[locate - 1] & mask);
						}

						initCommand = concat(initCommand, statusBuffer);
					}
				}
			}

			// The first two tests add nothing beyond underlineMode > 100; the digit scheme and the
			// checks match cutMode above.
			if ((underlineMode != 0) && (underlineMode != 1) && (underlineMode > 100))
			{
				int locate = underlineMode / 100;
				boolean enable;
				byte mask = (byte)(0x01 << ((underlineMode % 100) / 10 - 1));
				if (underlineMode % 10 == 1)
				{
					enable = (byte)(buff[locate - 1] & mask) != mask;
				}
				else
				{
					mask = (byte)(0xFF - mask);
					enable = (byte)(buff[locate - 1] | mask) != mask;
				}

				if (enable)
				{
					byte[] tmp = new byte[statusBuffer.length];
					System.arraycopy(buff, 0, tmp, 0, tmp.length);
					statusBuffer[2] = (byte)(0x80 | locate);
					if ((underlineMode % 10) == 1)
					{
						statusBuffer[3] = (byte)(mask | buff[locate - 1]);
					}
					else
					{
						statusBuffer[3] = (byte)(mask & buff[locate - 1]);
					}

					initCommand = concat(initCommand, statusBuffer);
				}
			}

			// The whole init sequence goes out in one write.
			manager.writeData(1, initCommand, writeTimeout);
		}
	}

	@Override
	protected boolean isFlagSet(int value, int flag)
	{
		// True when the two values share any bit: value 0x06 with flag 0x04 is true, and any flag
		// of 0 is false.
		return (value & flag) != 0;
	}

	/**
	 * This method will determine if the printer has responded properly.
	 */
	private boolean checkPrinterResponse(int[] rtnVal, byte[] responseData, int kind)
	{
		DebugLog.log("EscPosPrinter", "checkPrinterResponse", 0);
		// Bytes whose high nibble is 0x1 are skipped without breaking the current frame; most
		// other unexpected bytes restart it.
		final int binary = 0x10;
		boolean rlt = false;

		// Null or empty replies return false and leave rtnVal unchanged.
		if (responseData == null || responseData.length == 0)
			return false;

		switch (kind)
		{
			case 1:
				if ((manager instanceof BluetoothPrinter) || (manager instanceof UsbSerialPort))
				{
					// Nibble frame: one 0xC? start byte followed by 0xD? data bytes.
					for (byte responseByte : responseData)
					{
						// A 0xC? byte starts the frame and its low nibble becomes nibble 0.
						if ((responseByte & 0xF0) == 0xC0)		// Start byte
						{
							receiveIndex = 1;
							receiveBuffer[0] = (byte) (responseByte & 0x0F);
						}
						else if ((receiveIndex > 0) && ((responseByte & 0xF0) == 0xD0))	// Data byte
						{
							receiveBuffer[receiveIndex++] = (byte) (responseByte & 0x0F);
							// The nibble pairs are packed in reverse and read as a big-endian int:
							// nibbles 1 to 8 give bytes 87 65 43 21, which readInt turns into the
							// negative value 0x87654321.
							if (receiveIndex == 8)
							{
								byte[] packedBytes = new byte[4];
								packedBytes[0] = (byte) ((receiveBuffer[7] << 4) + receiveBuffer[6]);
								packedBytes[1] = (byte) ((receiveBuffer[5] << 4) + receiveBuffer[4]);
								packedBytes[2] = (byte) ((receiveBuffer[3] << 4) + receiveBuffer[2]);
								packedBytes[3] = (byte) ((receiveBuffer[1] << 4) + receiveBuffer[0]);

								DataInputStream is = null;

								try
								{
									is = new DataInputStream(new ByteArrayInputStream(packedBytes));
									rtnVal[0] = is.readInt();
								}
								catch (IOException e)
								{
									rtnVal[0] = 0;
								}
								finally
								{
									if (is != null)
									{
										try
										{
											is.close();
										}
										catch (IOException e) {}
									}
								}

								rlt = true;
								break;
							}
						}
						else if ((responseByte & 0xF0) != binary)
						{
							// Any other byte drops the partial frame until the next start byte.
							receiveIndex = 0;
						}
					}

					break;
				}

				// rlt is true for every reply reaching this point, since empty ones returned
				// earlier; only rtnVal[0] shows whether the frame matched.
				rlt = responseData.length > 0;
				for (byte responseByte : responseData)
				{
					// An 'S' restarts the frame; bytes 2 to 12 must match fixed values, and the
					// first mismatch sets rtnVal[0] to 0 and stops the scan.
					if (responseByte == 0x53)	// 'S'
					{
						receiveIndex = 1;
						receiveBuffer[0] = responseByte;
					}
					else
					{
						receiveBuffer[receiveIndex++] = responseByte;

						if ((receiveIndex == 2) || (receiveIndex == 3))
						{
							if (responseByte != 0x49)	// 'I'
							{
								rtnVal[0] = 0;
								break;
							}
						}
						else if ((receiveIndex == 4) || (receiveIndex == 5) || (receiveIndex == 7)
							|| (receiveIndex == 8) || (receiveIndex == 9) || (receiveIndex == 10)
							|| (receiveIndex == 11) || (receiveIndex == 13))
						{
							if (responseByte != 0)
							{
								rtnVal[0] = 0;
								break;
							}
						}
						else if (receiveIndex == 6)
						{
							if (responseByte != (byte)0xC1)
							{
								rtnVal[0] = 0;
								break;
							}
						}
						else if (receiveIndex == 12)
						{
							if (responseByte != (byte)0x08)
							{
								rtnVal[0] = 0;
								break;
							}
						}
						else if (receiveIndex == 21)
						{
							// The low nibbles of bytes 13 to 20 are packed in the same reversed
							// order as the Bluetooth and USB frame.
							byte[] b = new byte[4];
							b[0] = (byte)(((receiveBuffer[20] & 0x0F) << 4) + (receiveBuffer[19] & 0x0F));
							b[1] = (byte)(((receiveBuffer[18] & 0x0F) << 4) + (receiveBuffer[17] & 0x0F));
							b[2] = (byte)(((receiveBuffer[16] & 0x0F) << 4) + (receiveBuffer[15] & 0x0F));
							b[3] = (byte)(((receiveBuffer[14] & 0x0F) << 4) + (receiveBuffer[13] & 0x0F));

							DataInputStream is = null;

							try
							{
								is = new DataInputStream(new ByteArrayInputStream(b));
								rtnVal[0] = is.readInt();
							}
							catch (IOException e)
							{
								rtnVal[0] = 0;
							}
							finally
							{
								if (is != null)
								{
									try
									{
										is.close();
									}
									catch (IOException e) {}
								}
							}

							break;
						}
					}
				}

				break;

			case 2:
				for (byte responseByte : responseData)
				{
					int value = responseByte & 0xFF;
					// rtnVal[0] is both input and output: with 3 passed in, a byte 0x83 sets it to
					// 131. The last matching byte wins.
					if ((value >= 0x80) && (value <= 0x8F) && ((rtnVal[0] & 0x0F) == (responseByte & 0x0F)))
					{
						rtnVal[0] = value;
						rlt = true;
					}
				}

				break;

			case 3:
			case 4:
			case 5:
				// 0x0E starts the frame, and 0xE? and 0xF? bytes carry one nibble each; a 0x00
				// ends the frame only after exactly 8 nibbles and is ignored otherwise.
				for (byte theData : responseData)
				{
					if ((theData & 0xFF) == 0x0E)
					{
						receiveIndex = 0;		// Start byte
					}
					else if ((theData & 0xFF) == 0x00)
					{
						if (receiveIndex == 8)
						{
							byte[] packedBytes = new byte[4];
							packedBytes[0] = (byte) ((receiveBuffer[7] << 4) + receiveBuffer[6]);
							packedBytes[1] = (byte) ((receiveBuffer[5] << 4) + receiveBuffer[4]);
							packedBytes[2] = (byte) ((receiveBuffer[3] << 4) + receiveBuffer[2]);
							packedBytes[3] = (byte) ((receiveBuffer[1] << 4) + receiveBuffer[0]);

							DataInputStream is = null;

							try
							{
								is = new DataInputStream(new ByteArrayInputStream(packedBytes));
								rtnVal[0] = is.readInt();
							}
							catch (IOException e)
							{
								rtnVal[0] = 0;
							}
							finally
							{
								if (is != null)
								{
									try
									{
										is.close();
									}
									catch (IOException e) {}
								}
							}

							rlt = true;
							break;
						}
					}
					else if (((theData & 0xF0) == 0xF0) || ((theData & 0xF0) == 0xE0))
					{
						receiveBuffer[receiveIndex++] = (byte)(theData & 0x0F);
					}
					else if ((theData & 0xF0) != binary)
					{
						receiveIndex = 0;
					}
				}

				break;

			case 8:
				for (int i = 0; i < responseData.length; i++)
				{
					byte theData = responseData[i];
					if ((theData & 0xFF) == 0x0E)
					{
						receiveIndex = 0;		// Start byte
					}
					else if ((theData & 0xFF) == 0x00)
					{
						if (receiveIndex == 80)
						{
							for (int j = 0; j < 40; j++)
							{
								// Nibble 2j is the low half and 2j+1 the high half; the byte cast
								// sign-extends, so nibbles 5 and A store -91. rtnVal must hold at
								// least 40 entries.
								rtnVal[j] = (byte)(((receiveBuffer[j * 2 + 1]) << 4) + receiveBuffer[j * 2]);
							}

							rlt = true;
							break;
						}
					}
					else if (((theData & 0xF0) == 0xF0) || ((theData & 0xF0) == 0xE0))
					{
						receiveBuffer[receiveIndex++] = (byte)(theData & 0x0F);
					}
					else if ((theData & 0xF0) != binary)
					{
						receiveIndex = 0;
					}
				}

				break;

			case 9:
			case 1200:
				for (int i = 0; i < responseData.length; i++)
				{
					byte theData = responseData[i];

					if ((theData & 0xFF) == 0x0E)
					{
						receiveIndex = 0;		// Start byte
					}
					else if ((theData & 0xFF) == 0x00)
					{
						if (receiveIndex == 2)
						{
							// Nibbles 3 then 2 give 0x23, which is 35; a high nibble of 8 or more
							// gives a negative value because of the byte cast.
							rtnVal[0] = (byte)((receiveBuffer[1] << 4) + receiveBuffer[0]);
							rlt = true;
							break;
						}
					}
					else if (((theData & 0xF0) == 0xF0) || ((theData & 0xF0) == 0xE0))
					{
						receiveBuffer[receiveIndex++] = (byte)(theData & 0x0F);
					}
					else if ((theData & 0xF0) != binary)
					{
						receiveIndex = 0;
					}
				}

				break;

			case 1000:
				for (byte responseByte : responseData)
				{
					// Any 0xB2 byte marks success, and rtnVal[0] gets the sign-extended value -78.
					if ((responseByte & 0xFF) == 0xB2)
					{
						rtnVal[0] = responseByte;
						rlt = true;
					}
				}

				break;

			case 1001:
				// Bluetooth replies succeed on a 0xB3 byte, USB replies on 0xB1, and TCP replies
				// are parsed as 'S' frames.
				if (manager instanceof BluetoothPrinter)
				{
					for (byte responseByte : responseData)
					{
						if ((responseByte & 0xFF) == 0xB3)
						{
							rtnVal[0] = responseByte;
							rlt = true;
						}
					}

					break;
				}

				if (manager instanceof UsbSerialPort)
				{
					for (byte responseByte : responseData)
					{
						if ((responseByte & 0xFF) == 0xB1)
						{
							rtnVal[0] = responseByte;
							rlt = true;
						}
					}

					break;
				}

				for (byte responseByte : responseData)
				{
					if (responseByte == 0x53)	// 'S'
					{
						receiveIndex = 1;
						receiveBuffer[0] = responseByte;
					}
					else
					{
						receiveBuffer[receiveIndex++] = responseByte;
						if (receiveIndex == 6)
						{
							// A sixth byte of 0xC0 ends the scan with success and rtnVal[0] set to
							// 0; otherwise the frame is decoded at 21 bytes like kind 1.
							if (responseByte == (byte)0xC0)
							{
								rtnVal[0] = 0;
								rlt = true;
								break;
							}
						}
						else if (receiveIndex == 21)
						{
							byte[] b = new byte[4];
							b[0] = (byte)(((receiveBuffer[20] & 0x0F) << 4) + (receiveBuffer[19] & 0x0F));
							b[1] = (byte)(((receiveBuffer[18] & 0x0F) << 4) + (receiveBuffer[17] & 0x0F));
							b[2] = (byte)(((receiveBuffer[16] & 0x0F) << 4) + (receiveBuffer[15] & 0x0F));
							b[3] = (byte)(((receiveBuffer[14] & 0x0F) << 4) + (receiveBuffer[13] & 0x0F));

							DataInputStream is = null;

							try
							{
								is = new DataInputStream(new ByteArrayInputStream(b));
								rtnVal[0] = is.readInt();
							}
							catch (IOException e)
							{
								rtnVal[0] = 0;
							}
							finally
							{
								if (is != null)
								{
									try
									{
										is.close();
									}
									catch (IOException e) {}
								}
							}

							rlt = true;
							break;
						}
					}
				}

				break;
		}

		DebugLog.log("EscPosPrinter", "checkPrinterResponse", 1);
		return rlt;
	}

	private boolean parseResponseBuffer(byte[] rtnVal, byte[] responseData, int length)
	{
		boolean ret = false;

		// Any length other than 2000 is rejected before the buffer is touched.
		if ((responseData == null) || (responseData.length == 0) || (length != 2000))
			return false;

		for (int i = 0; i < responseData.length; i++)
		{
			byte theData = responseData[i];

			if ((theData & 0xFF) == 0x0E)
			{
				receiveIndex = 0;		// Start byte
			}
			else if ((theData & 0xFF) == 0)
			{
				// Two nibbles of the buffer form one result byte.
				for (int j = 0, index = 0; j < receiveBuffer.length; j += 2, index++)
				{
					// The first 0x00 converts the whole buffer, however many bytes arrived, so
					// positions not filled in this frame keep zeros or older nibbles. rtnVal needs
					// half as many entries as receiveBuffer.
					rtnVal[index] = (byte)(((receiveBuffer[j + 1] & 0x0F) << 4) + (receiveBuffer[j] & 0x0F));
				}

				ret = true;
				break;
			}
			else
			{
				// Unlike checkPrinterResponse, data bytes are stored raw and masked to nibbles
				// only at conversion, and only 0x0E restarts the frame.
				receiveBuffer[receiveIndex++] = theData;
			}
		}

		return ret;
	}
}
