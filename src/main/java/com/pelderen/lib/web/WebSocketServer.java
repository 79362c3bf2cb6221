package com.pelderen.lib.web;

import java.net.Socket;

/**
 * The server end of an upgraded WebSocket connection.
 */
public class WebSocketServer extends WebSocket {

	public WebSocketServer(Socket socket, String protocol) {
		mSocket = socket;
		mProtocol = protocol;
		mRxState = RX_STATE.GET_HEADER;
	}
}
