package org.webrtc;

import android.support.annotation.Nullable;

public class SwitchVideoEncoderFactory implements VideoEncoderFactory {

  // Main video encoder factory
  private final VideoEncoderFactory mainVideoFactory;
  // presentation video encoder factory
  private final VideoEncoderFactory presentationVideoFactory;
  
  private boolean useSecond;
  
  // last created encoder
  private VideoEncoderSwitch current_encoder;  

  public SwitchVideoEncoderFactory(VideoEncoderFactory mainVideoFactory,VideoEncoderFactory presentationFactory) {
    this.mainVideoFactory = mainVideoFactory;
    this.presentationVideoFactory = presentationFactory;
    this.useSecond = false;
    this.current_encoder = null;
  }

  /**
   * Acts only on a real change, and only the most recently created switch is updated. Switches
   * created earlier keep their old selection.
   */
  public void useSecond(boolean useIt){
	  if(this.useSecond!=useIt){
		  this.useSecond = useIt;
		  if(current_encoder!=null){
			  current_encoder.setCurrentEncoder(!this.useSecond);
		  }
	  }
  }

  @Nullable
  @Override  
  //This should be called when the encoder begin to init a video stream, so we can select
  //an appropriate HW encoder here.  
  public VideoEncoder createEncoder(VideoCodecInfo info) {
	  //create two encoders, one from each factory
	  VideoEncoder mainEncoder = mainVideoFactory.createEncoder(info);
	  // Both factories create an encoder on every call, so both must accept the same info. The
	  // presentation encoder is passed first and the main second. The third argument uses the same
	  // sense (!useSecond) as setCurrentEncoder.
	  VideoEncoder presentationEncoder = presentationVideoFactory.createEncoder(info);
	  //create a switch between them and return it to the user; the main encoder is active unless useSecond is set.
	  current_encoder = new VideoEncoderSwitch(presentationEncoder,mainEncoder,!this.useSecond);
	  return current_encoder;
    
  }

  @Override
  public void requestKeyFrame(boolean presentation)   {
	  // The request goes to whichever factory is active, whatever the presentation argument says.
	  if(this.useSecond){
		  presentationVideoFactory.requestKeyFrame(presentation);
	  }else{
		  mainVideoFactory.requestKeyFrame(presentation);
	  }
  }

  @Override
  public VideoCodecInfo[] getSupportedCodecs() {
    return mainVideoFactory.getSupportedCodecs();
  }
}
