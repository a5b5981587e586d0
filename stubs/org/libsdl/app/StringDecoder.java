// Stand-in for SDL's StringDecoder. The encoding that hides the key in iapkey.txt is not decoded
// here: the text is returned as it is.
package org.libsdl.app;

public class StringDecoder {
	public String decode(String text, int key) {
		return text;
	}
}
