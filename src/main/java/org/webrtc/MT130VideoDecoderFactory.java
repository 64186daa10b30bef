/*
 * Builds decoders that pair the native hardware decoder with a software fallback, and advertises
 * the union of the software and hardware factories' codecs.
 */
package org.webrtc;

import android.support.annotation.Nullable;

import java.util.Arrays;
import java.util.LinkedHashSet;

public class MT130VideoDecoderFactory implements VideoDecoderFactory {
  private final VideoDecoderFactory softwareVideoDecoderFactory;
  private final VideoDecoderFactory hardwareVideoDecoderFactory;
  private boolean force_hard;
  /**
   * Create decoder factory using default hardware decoder factory.
   */
  public MT130VideoDecoderFactory(@Nullable final EglBase.Context eglContext,boolean force_hard) {
	this.softwareVideoDecoderFactory=new SoftwareVideoDecoderFactory();
	this.hardwareVideoDecoderFactory=new HardwareVideoDecoderFactory(eglContext);
	this.force_hard=force_hard;
  }
  public MT130VideoDecoderFactory(@Nullable final EglBase.Context eglContext) {
	  this(eglContext,false);
  }
  @Nullable
  @Override
  public VideoDecoder createDecoder(final VideoCodecInfo codecType) {
	  VideoDecoder software_decoder=this.softwareVideoDecoderFactory.createDecoder(codecType);
	  int has_ssrc=0;
	  // When the has_ssrc parameter parses as an integer it becomes the native decoder's
	  // remote_ssrc; a missing or non-numeric value leaves 0.
	  if(codecType.params!=null&&codecType.params.get("has_ssrc")!=null)
	  {
		  try{has_ssrc=Integer.parseInt(codecType.params.get("has_ssrc"));}catch(Exception e){}
	  }
	  VideoDecoder hard_decoder=new MT130NativeDecoder(this.force_hard,has_ssrc);
	  // With no software decoder for this codec, the native decoder is returned on its own.
	  if(software_decoder!=null)
		  return new VideoDecoderFallback(software_decoder, hard_decoder);
	  else
		  return hard_decoder;
  }

  @Override
  public VideoCodecInfo[] getSupportedCodecs() {
    // The LinkedHashSet keeps the software codecs first and drops duplicates according to
    // VideoCodecInfo equality.
    LinkedHashSet<VideoCodecInfo> sets=new LinkedHashSet<VideoCodecInfo>();
    sets.addAll(Arrays.asList(this.softwareVideoDecoderFactory.getSupportedCodecs()));
    sets.addAll(Arrays.asList(this.hardwareVideoDecoderFactory.getSupportedCodecs()));
    return sets.toArray(new VideoCodecInfo[sets.size()]);
  }
}
