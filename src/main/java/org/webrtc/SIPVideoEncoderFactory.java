package org.webrtc;

import android.support.annotation.Nullable;

public class SIPVideoEncoderFactory implements VideoEncoderFactory {

  private final VideoEncoderFactory softwareVideoEncoderFactory = new SoftwareVideoEncoderFactory();
  
  // Main video encoder factory
  private final VideoEncoderFactory mainVideoFactory;
  // presentation video encoder factory
  private final VideoEncoderFactory presentationVideoFactory;
  

  public SIPVideoEncoderFactory(VideoEncoderFactory mainVideoFactory,VideoEncoderFactory presentationFactory) {
    this.mainVideoFactory = mainVideoFactory;
    this.presentationVideoFactory = presentationFactory;
  }

  @Nullable
  @Override  
  //This should be called when the encoder begin to init a video stream, so we can select
  //an appropriate encoder here by ssrc.
  public VideoEncoder createEncoder(VideoCodecInfo info) {
	  // The "has_ssrc" parameter picks the factory: "1000" goes to the main factory and "10000" to
	  // the presentation factory. Anything else, including missing params, falls back to the
	  // software encoder.
	  if(info.params!=null && (info.params.get("has_ssrc")!=null) && info.params.get("has_ssrc").equals("1000")){
		  // issip is set on the shared info before delegating, so the chosen factory sees it.
		  info.issip = true;
		  //main video encoder
		  return mainVideoFactory.createEncoder(info);
	  }else if(info.params!=null && (info.params.get("has_ssrc")!=null) && info.params.get("has_ssrc").equals("10000")){
		  info.issip = true;
		  //presentation video encoder
		  return presentationVideoFactory.createEncoder(info);
	  }else{
		  Logging.e("SIPVideoEncoderFactory", "ssrc must be 1000(for main video) , or 10000 (for prensentation video)!");
		  return softwareVideoEncoderFactory.createEncoder(info);
	  }
    
  }

  @Override
  public void requestKeyFrame(boolean presentation)   {
	  // Key frame requests are routed by the flag alone, not by which encoders exist.
	  if(presentation){
		  presentationVideoFactory.requestKeyFrame(presentation);
	  }else{
		  mainVideoFactory.requestKeyFrame(presentation);
	  }
  }

  @Override
  public VideoCodecInfo[] getSupportedCodecs() {
    // Only the main factory's codecs are advertised, so the presentation factory must accept them
    // too.
    return mainVideoFactory.getSupportedCodecs();
  }
}
