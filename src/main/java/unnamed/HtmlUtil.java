/*
 * Static text and image helpers for feed content: extractImageUrl pulls a quoted value out of the
 * first img tag, stripHtml removes tags and decodes a fixed set of entities through the private
 * replaceAll, and scaleImage enlarges a picture by half again.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class HtmlUtil
{
    private HtmlUtil()
    {
    }
    
    /**
     * Cuts the text to start at the first "<img" and returns null unless ".jpg" appears somewhere
     * after it; it then returns what lies between the next two double quotes, so <img src="a.jpg">
     * gives a.jpg, but <img alt="x" src="a.jpg"> gives x.
     */
    public static String extractImageUrl(String content)
    {
        int idx = content.indexOf("<img");
        if (idx == -1)
        {
            return null;
        }
        content = content.substring(idx, content.length());
        idx = content.indexOf(".jpg");
        if (idx == -1)
        {
            return null;
        }
        idx = content.indexOf("\"");
        if (idx == -1)
        {
            return null;
        }
        content = content.substring(idx + 1, content.length());
        idx = content.indexOf("\"");
        if (idx == -1)
        {
            return null;
        }
        content = content.substring(0, idx);
        return content;
    }
    
    public static String stripHtml(String content)
    {
        final String original = content;
        try
        {
            if (content == null)
            {
                return null;
            }
            int startidx = 0;
            String newcontent = "";
            int i = content.indexOf("<", 0);
            // Each pass keeps the text before the next "<" and drops everything up to and
            // including its ">", so "a<b>c</b>d" becomes "a", then "ac", then "acd".
            while (i >= 0)
            {
                startidx = content.indexOf(">", i) + 1;
                if (startidx == 0)
                {
                    // unclosed tag: keep the rest as text
                    break;
                }
                newcontent += content.substring(0, i);
                content = content.substring(startidx, content.length());
                i = content.indexOf("<", 0);
            }
            newcontent += content;
            newcontent = replaceAll(newcontent, "&#39;", "'");
            newcontent = replaceAll(newcontent, "&#36;", "$");
            newcontent = replaceAll(newcontent, "&#151;", "\u2014");
            newcontent = replaceAll(newcontent, "&quot;", "\"");
            newcontent = replaceAll(newcontent, "&#146;", "'");
            newcontent = replaceAll(newcontent, "&#147;", "\"");
            newcontent = replaceAll(newcontent, "&#174;", "");
            // "&amp;" is decoded last, so "&amp;quot;" ends as "&quot;" instead of being decoded
            // twice into a quote.
            newcontent = replaceAll(newcontent, "&amp;", "&");
           
            return newcontent;
        }
        catch (Exception e)
        {
            return original;
        }
    }
    
    /**
     * Each search goes on after the text just put in, so a replacement is never replaced again.
     */
    private static String replaceAll(final String s, final String oldStr, final String newStr)
    {
        if (s == null)
        {
            return null;
        }
        String ns = s;        
        int idx = s.indexOf(oldStr, 0);
        while (idx >= 0)
        {
            final String sBefore = ns.substring(0, idx);
            final String sAfter = ns.substring(idx + oldStr.length(), ns.length());
            ns = sBefore + newStr;
            ns += sAfter;
            // For example, "&amp;amp;" with oldStr "&amp;" and newStr "&" becomes "&amp;", and the
            // next search starts at index 1, past the inserted "&", so the result stays "&amp;".
            idx = ns.indexOf(oldStr, idx + newStr.length());
        }
        return ns;
    }

	public static Image scaleImage(Image sourceImage) {
	    int sourceHeight = sourceImage.getHeight();
		int sourceWidth = sourceImage.getWidth();
		// The width grows by half with integer division (100 becomes 150), and the height keeps
		// the aspect ratio based on that rounded width.
		int targetWidth = sourceImage.getWidth() *3/2;
		int targetHeight = sourceHeight * targetWidth / sourceWidth;
		Image image = Image.createImage(targetWidth, targetHeight);
		Graphics graphics = image.getGraphics();
		for (int y = 0; y < targetHeight; y++) {
			for (int x = 0; x < targetWidth; x++) {
				// Each target pixel is drawn by clipping to that single pixel and shifting the
				// source so that its column x*sourceWidth/targetWidth lands on x; scaling from 100
				// to 150, x=3 takes source column 2 with dx=1.
				graphics.setClip(x, y, 1, 1);
				int dx = x - (x * sourceWidth / targetWidth);
				int dy = y - (y * sourceHeight / targetHeight);
				graphics.drawImage(sourceImage, dx, dy, Graphics.LEFT
						| Graphics.TOP);
			}
		}
		// The pixels are drawn on a mutable image, and an immutable copy of it is returned.
		return Image.createImage(image);
	} 
    
}
