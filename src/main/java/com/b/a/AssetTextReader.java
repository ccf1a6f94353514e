/*
 * Reads an asset file fully into bytes, then decodes it by hand: each lead byte's high bits tell
 * how many continuation bytes follow, and malformed or truncated sequences become "?". split cuts
 * a string on a separator of any length; both methods are static and stateless.
 */
package com.b.a;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * 纯文件读取助手
 * 
 */
public final class AssetTextReader {
	/* 将assets中的文本文件原文返回字符串 */
	public static String readAssetText(String textPath,Context context) {
		InputStream is = null;
		byte[] buffer = null;
		// If open or any read throws, buffer stays null and an empty string is returned. close
		// runs only when open succeeded.
		try { 
			is = context.getAssets().open(textPath);
			// Read to the end: available() and a single read() may give less than the whole file.
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] chunk = new byte[4096];
			for (int length; (length = is.read(chunk)) != -1; )
				out.write(chunk, 0, length);
			buffer = out.toByteArray();
		}catch(IOException e) {
			e.printStackTrace();
		}finally {
			try {
				if(is!=null) is.close();
			}catch (IOException e) {
				e.printStackTrace();
			}
		}
		if(buffer!=null) {
			StringBuffer str = new StringBuffer();
			for(int i = 0; i<buffer.length; i++) {
				// A lone continuation byte (10xxxxxx) matches no branch and becomes "?".
				if((buffer[i]&0x80)==0) {											//一字节
					str.append(new Character((char)buffer[i]).toString());
				}else if((buffer[i]&0xE0)==0xC0) {									//二字节	
					// On a missing or wrong follow byte, only the lead byte is consumed, so the
					// next byte is decoded as a new lead. The longer cases follow the same rule.
					if(buffer.length>i+1&&(buffer[i+1]&0xC0)==0x80) {
						char singleByte = (char)((char)(buffer[i]&0x1F)<<6|(char)(buffer[i+1]&0x3F));
						str.append(new Character(singleByte).toString());
						i++;
					}else str.append("?");
				}else if((buffer[i]&0xF0) == 0xE0) {								//三字节	
					if(buffer.length>i+2&&(buffer[i+1]&0xC0)==0x80&&(buffer[i+2]&0xC0)==0x80) {
						// For E4 B8 AD this gives (0x04<<12)|(0x38<<6)|0x2D = 0x4E2D.
						char singleByte = (char)((char)(buffer[i]&0x0F)<<12|(char)(buffer[i+1]&0x3F)<<6|(char)(buffer[i+2]&0x3F));
						str.append(new Character(singleByte).toString());
						i = i+2;
					}else str.append("?");
				}else if((buffer[i]&0xF8)==0xF0){									//四字节
					if(buffer.length>i+3&&(buffer[i+1]&0xC0)==0x80&&(buffer[i+2]&0xC0)==0x80&&(buffer[i+3]&0xC0)==0x80) {
						char singleByte = (char)((char)(buffer[i]&0x07)<<18|(char)(buffer[i+1]&0x3F)<<12|(char)(buffer[i+2]&0x3F)<<6|(char)(buffer[i+3]&0x3F));
						str.append(new Character(singleByte).toString());
						i = i+3;
					}else str.append("?");
				}else if((buffer[i]&0xFC)==0xF8) {									//五字节
					if(buffer.length>i+4&&(buffer[i+1]&0xC0)==0x80&&(buffer[i+2]&0xC0)==0x80&&(buffer[i+3]&0xC0)==0x80&&(buffer[i+4]&0xC0)==0x80) {
						char singleByte = (char)((char)(buffer[i]&0x03)<<24|(char)(buffer[i+1]&0x3F)<<18|(char)(buffer[i+2]&0x3F)<<12|(char)(buffer[i+3]&0x3F)<<6|(char)(buffer[i+4]&0x3F));
						str.append(new Character(singleByte).toString());
						i = i+4;
					}else str.append("?");
				}else if((buffer[i]&0xFE)==0xFC) {									//六字节
					if(buffer.length>i+5&&(buffer[i+1]&0xC0)==0x80&&(buffer[i+2]&0xC0)==0x80&&(buffer[i+3]&0xC0)==0x80&&(buffer[i+4]&0xC0)==0x80&&(buffer[i+5]&0xC0)==0x80) {
						char singleByte = (char)((char)(buffer[i]&0x03)<<30|(char)(buffer[i+1]&0x3F)<<24|(char)(buffer[i+2]&0x3F)<<18|(char)(buffer[i+3]&0x3F)<<12|(char)(buffer[i+4]&0x3F)<<6|(char)(buffer[i+5]&0x3F));
						str.append(new Character(singleByte).toString());
						i = i+5;
					}else str.append("?");
				}else str.append("?");
			}
			return str.toString();
		}else return "";
	}
	/* 返回分隔后的字符串数组,分隔符可以超过一个字符:如"qq"分隔符,"qblqqcd"的分隔结果为{"qbl","cd"} */
	public static String[] split(String rs,String sep) {
		Vector<String> v = new Vector<String>(1);
		int pos = 0,pos0 = 0;
		// The loop ends when indexOf returns -1, and the tail after the last match is added below.
		// For example, "a,,b" split on "," gives {"a","","b"}, and no match gives the whole
		// string. sep must be non-empty, or indexOf keeps returning pos and the loop never ends.
		while (pos0 >= 0) {
			pos0 = rs.indexOf(sep,pos);
			if(pos0>=pos) {
				v.addElement(rs.substring(pos,pos0));
				pos = pos0+sep.length();
			}
		}
		v.addElement(rs.substring(pos, rs.length()));
		String[] strs = new String[v.size()];
		for (int i=0;i<strs.length;i++)
			strs[i] = (String) v.elementAt(i);
		
		return strs;
	}
}
