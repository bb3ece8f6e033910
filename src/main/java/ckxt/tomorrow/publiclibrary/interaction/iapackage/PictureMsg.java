/*
 * Gson target for picture lines; it holds only the picture string.
 */
package ckxt.tomorrow.publiclibrary.interaction.iapackage;

/**
 * 教师推送的图片
 */
public class PictureMsg {
	public String mPicture;
}
