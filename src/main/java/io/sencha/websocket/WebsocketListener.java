/*
 * Event callbacks for a WebSocket connection; FrameReader delivers messages, errors and closes
 * through it.
 */
package io.sencha.websocket;

public interface WebsocketListener {
  public void onOpen();
  public void onMessage(String message);
  public void onClose(String reason, boolean serverInitiated);
  public void onError(String reason);
}
