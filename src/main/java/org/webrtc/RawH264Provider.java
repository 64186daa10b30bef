/*
 * Per-stream source of raw H.264 data: consumers subscribe by stream id and ask for key frames or
 * encoder resolution and bitrate changes; input switches between image and camera.
 */
package org.webrtc;

public interface RawH264Provider {
  byte[] poll();
  public void Subscribe(RawH264Consumer consumer,byte stream_id);
  public void Unsubscribe(RawH264Consumer consumer, byte stream_id);
  public void requestKeyFrame( byte stream_id);
  public void change_encoder_resolution(int width,int height,byte stream_id);
  public void change_encoder_bitrate(int bitrate,byte stream_id);
  int getWidth(byte stream_id);
  int getHeight(byte stream_id);
  public void switchToUseImage(byte[] data);
  public void switchBackToCamera();
}
