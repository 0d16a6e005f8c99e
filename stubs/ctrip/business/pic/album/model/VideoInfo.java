/* Stand-in for the host app's ctrip.business.pic.album.model.VideoInfo (not part of this module): a picked video (the image-only album stand-in never picks one). */
package ctrip.business.pic.album.model;

public class VideoInfo {
}
