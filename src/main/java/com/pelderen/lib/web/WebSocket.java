/*
 * Wraps an upgraded socket as a pair of byte streams that use WebSocket framing. mInputStream
 * decodes incoming frames with a state machine whose state, length, index and mask live in fields,
 * so one frame can be consumed across several read calls. mOutputStream wraps each write in a
 * single unmasked frame whose opcode follows setTextMode. close() sets mSocket to null, after
 * which both stream getters throw.
 */
package com.pelderen.lib.web;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class WebSocket {
	protected static final byte FLAG_FIN_BIT = (byte) 0x80;
	protected static final byte FLAG_TEXT_BIT = (byte) 0x01;
	protected static final byte FLAG_MASK_BIT = (byte) 0x80;

	protected static final byte OP_CODE_MASK = (byte) 0x0f;
	protected static final byte OP_CODE_CONTINUATION = (byte) 0x00;
	protected static final byte OP_CODE_TEXT_FRAME = (byte) 0x01;
	protected static final byte OP_CODE_BIN_FRAME = (byte) 0x02;
	protected static final byte OP_CODE_CLOSE = (byte) 0x08;
	protected static final byte OP_CODE_PING = (byte) 0x09;
	protected static final byte OP_CODE_PONG = (byte) 0x10;

	protected enum RX_STATE {
		GET_HEADER, GET_SIZE_8, GET_SIZE_EXT_SIZE, GET_MASK, GET_DATA
	};

	/**
	 * mRxIndex counts the bytes still to read during the length and mask states, and holds the
	 * payload position during GET_DATA.
	 */
	protected RX_STATE mRxState;
	protected boolean mIsRxMasked;
	protected int mRxLen;
	protected int mRxIndex;

	protected byte[] mRxMask = new byte[4];

	protected boolean mIsTextMode = false;

	protected Socket mSocket = null;
	protected String mProtocol;

	public synchronized OutputStream getOutputStream() throws IOException {
		if (mSocket == null)
			throw new IOException("Stream is closed");
		return mOutputStream;
	}

	public synchronized InputStream getInputStream() throws IOException {
		if (mSocket == null)
			throw new IOException("Stream is closed");
		return mInputStream;
	}

	public synchronized void close() throws IOException {
		mSocket.close();
		mSocket = null;
	}

	public String getProtocol() {
		return mProtocol;
	}

	protected InputStream mInputStream = new InputStream() {
		@Override
		public int read() throws IOException {
			byte[] b = new byte[1];

			// A read that returns zero bytes, as at end of stream or on a close frame, becomes -1.
			int count = read(b, 0, 1);
			if (count != 1)
				return -1;
			return b[0] & 0xff;
		}

		// Decodes incoming frames and returns their payload bytes
		public int read(byte[] b, int off, int len) throws IOException {
			InputStream socketIn = mSocket.getInputStream();
			int value;
			int count = 0;
			while (true) {
				switch (mRxState) {

					case GET_HEADER:
						value = socketIn.read();
						if (value < 0)
							return count;
						// Only the opcode is checked; the FIN bit is ignored, and text, binary,
						// continuation and ping payloads are all delivered as data. A close frame
						// closes the socket and returns whatever was read so far.
						byte opCode = (byte) (value & OP_CODE_MASK);
						if (opCode == OP_CODE_CLOSE) {
							mSocket.close();
							return count;
						}
						mRxState = RX_STATE.GET_SIZE_8;
					break;
					case GET_SIZE_8:
						value = socketIn.read();
						if (value < 0)
							return count;
						// The low seven bits hold the length; 126 and 127 mean that 2 or 8 length
						// bytes follow, e.g. 126 followed by 0x01 0x2C gives 300.
						mIsRxMasked = ((value & FLAG_MASK_BIT) != 0);
						int payloadLen = value & 0x7f;
						if (payloadLen < 126) {
							mRxLen = payloadLen;
							if (mIsRxMasked) {
								mRxIndex = 4;
								mRxState = RX_STATE.GET_MASK;
							} else {
								mRxIndex = 0;
								mRxState = RX_STATE.GET_DATA;
							}
						} else if (payloadLen == 126) {
							mRxLen = 0;
							mRxIndex = 2;
							mRxState = RX_STATE.GET_SIZE_EXT_SIZE;
						} else if (payloadLen == 127) {
							mRxLen = 0;
							mRxIndex = 8;
							mRxState = RX_STATE.GET_SIZE_EXT_SIZE;
						}
					break;
					case GET_SIZE_EXT_SIZE:
						// High byte first. Of an 8-byte length, the four high bytes are 0 for any
						// length an int holds, so their shifts of 32 to 56, which wrap, add nothing.
						while (mRxIndex > 0) {
							value = socketIn.read();
							if (value < 0)
								return count;
							mRxLen += ((value & 0xff) << (8 * (mRxIndex - 1)));
							mRxIndex--;
						}

						if (mIsRxMasked) {
							mRxIndex = 4;
							mRxState = RX_STATE.GET_MASK;
						} else {
							mRxIndex = 0;
							mRxState = RX_STATE.GET_DATA;
						}
					break;
					case GET_MASK:
						while (mRxIndex > 0) {
							value = socketIn.read();
							if (value < 0)
								return count;
							// mRxIndex runs from 4 down to 1, filling mask slots 0 to 3 in order.
							mRxMask[4 - mRxIndex] = (byte) value;
							mRxIndex--;
						}
						mRxIndex = 0;
						mRxState = RX_STATE.GET_DATA;
					break;
					case GET_DATA:
						if (len <= 0)
							return count;
						if (mRxIndex >= mRxLen) {
							mRxState = RX_STATE.GET_HEADER;
							// A read that got data returns at the end of its frame instead of waiting
							// for the next.
							if (count > 0)
								return count;
							break;
						}
						value = socketIn.read();
						if (value < 0)
							return count;
						byte data = (byte) (value & 0xff);
						if (mIsRxMasked) {
							// The mask cycles with the payload position, e.g. payload byte 5 uses
							// mRxMask[1].
							data = (byte) (data ^ mRxMask[mRxIndex % 4]);
						}
						b[off + count++] = data;
						len--;
						mRxIndex++;
					break;
				}
			}
		}
	};

	protected OutputStream mOutputStream = new OutputStream() {
		@Override
		public void write(int value) throws IOException {
			byte[] b = new byte[1];

			b[0] = (byte) value;
			write(b, 0, 1);
		}

		// Sends the data as a single unmasked frame
		public void write(byte[] b, int off, int len) throws IOException {
			byte[] tx;
			// Byte 1 carries no mask bit, because RFC 6455 sends server frames unmasked. Lengths
			// over 65535 use the 8-byte length field, of which only the low four bytes are set;
			// bytes 2 to 5 stay zero from array creation.
			if (len > 0xffff) {
				tx = new byte[10 + len];
				tx[1] = 127;
				tx[6] = (byte) ((len >> 24) & 0xff);
				tx[7] = (byte) ((len >> 16) & 0xff);
				tx[8] = (byte) ((len >> 8) & 0xff);
				tx[9] = (byte) ((len >> 0) & 0xff);
				System.arraycopy(b, off, tx, 10, len);
			} else if (len > 125) {
				tx = new byte[4 + len];
				tx[1] = (byte) 126;
				// The 16-bit length is written big-endian, e.g. 300 gives 0x01 and 0x2C.
				tx[2] = (byte) (len >> 8);
				tx[3] = (byte) (len);
				System.arraycopy(b, off, tx, 4, len);
			} else {
				tx = new byte[2 + len];
				tx[1] = (byte) len;
				System.arraycopy(b, off, tx, 2, len);
			}
			// E.g. text mode gives 0x81 and binary mode gives 0x82.
			tx[0] = (byte) (FLAG_FIN_BIT + (mIsTextMode ? OP_CODE_TEXT_FRAME : OP_CODE_BIN_FRAME));

			mSocket.getOutputStream().write(tx);

		}
	};

	/**
	 * Affects only frames written after the call.
	 */
	public void setTextMode(boolean isTextMode) {
		mIsTextMode = isTextMode;
	}
}
