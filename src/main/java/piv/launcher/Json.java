/*
 * Recursive-descent JSON parser: parse() calls value(), which dispatches on the next character to
 * object, array, string, number or literal, all advancing the shared cursor at over one input
 * string. Objects become insertion-ordered LinkedHashMaps, arrays ArrayLists and every number a
 * Double; each error is an IllegalArgumentException carrying the cursor position.
 */
package piv.launcher;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Small JSON parser for Minecraft metadata (no third-party runtime). */
final class Json {
  private final String s; private int at;
  private Json(String s){this.s=s;}
  /**
   * Anything but whitespace after the first value is rejected, so {} {} fails.
   */
  static Object parse(String text){Json p=new Json(text);Object v=p.value();p.ws();if(p.at!=text.length())throw p.error("Trailing content");return v;}
  /**
   * These accessors only cast: a wrong type throws ClassCastException and null passes through.
   */
  @SuppressWarnings("unchecked") static Map<String,Object> obj(Object v){return (Map<String,Object>)v;}
  @SuppressWarnings("unchecked") static List<Object> arr(Object v){return (List<Object>)v;}
  static String str(Object v){return (String)v;}
  private void ws(){while(at<s.length()&&Character.isWhitespace(s.charAt(at)))at++;}
  private RuntimeException error(String m){return new IllegalArgumentException("Invalid JSON ("+m+") at "+at);}
  private boolean take(char c){ws();if(at<s.length()&&s.charAt(at)==c){at++;return true;}return false;}
  private void need(char c){if(!take(c))throw error("Expected '"+c+"'");}
  private Object value(){ws();if(at==s.length())throw error("EOF");char c=s.charAt(at);if(c=='{')return object();if(c=='[')return array();if(c=='"')return string();if(c=='t'||c=='f'||c=='n')return literal();if(c=='-'||Character.isDigit(c))return number();throw error("Unexpected character");}
  /**
   * A repeated key keeps its last value, since put overwrites the earlier one.
   */
  private Map<String,Object>object(){need('{');Map<String,Object> out=new LinkedHashMap<>();if(take('}'))return out;while(true){ws();if(at>=s.length()||s.charAt(at)!='"')throw error("Object key");String k=string();need(':');out.put(k,value());if(take('}'))return out;need(',');}}
  private List<Object>array(){need('[');ArrayList<Object>out=new ArrayList<>();if(take(']'))return out;while(true){out.add(value());if(take(']'))return out;need(',');}}
  /**
   * Each backslash-u escape yields one char, so a surrogate pair needs two escapes; raw characters
   * below 0x20 are rejected.
   */
  private String string(){need('"');StringBuilder b=new StringBuilder();while(at<s.length()){char c=s.charAt(at++);if(c=='"')return b.toString();if(c<0x20)throw error("Control char");if(c=='\\'){if(at>=s.length())throw error("Escape EOF");char e=s.charAt(at++);switch(e){case '"'->b.append('"');case '\\'->b.append('\\');case '/'->b.append('/');case 'b'->b.append('\b');case 'f'->b.append('\f');case 'n'->b.append('\n');case 'r'->b.append('\r');case 't'->b.append('\t');case 'u'->{if(at+4>s.length())throw error("Unicode escape");b.append((char)Integer.parseInt(s.substring(at,at+4),16));at+=4;}default->throw error("Escape");}}else b.append(c);}throw error("Unterminated string");}
  /**
   * Scans a loose number shape and lets Double.valueOf decide, so a lone minus fails as Number
   * while leading zeros such as 01 are accepted.
   */
  private Object number(){int st=at;if(s.charAt(at)=='-')at++;while(at<s.length()&&Character.isDigit(s.charAt(at)))at++;if(at<s.length()&&s.charAt(at)=='.'){at++;while(at<s.length()&&Character.isDigit(s.charAt(at)))at++;}if(at<s.length()&&(s.charAt(at)=='e'||s.charAt(at)=='E')){at++;if(at<s.length()&&(s.charAt(at)=='+'||s.charAt(at)=='-'))at++;while(at<s.length()&&Character.isDigit(s.charAt(at)))at++;}try{return Double.valueOf(s.substring(st,at));}catch(NumberFormatException e){throw error("Number");}}
  /**
   * Matches by prefix, so truex consumes true and the leftover x is rejected by the caller.
   */
  private Object literal(){for(Object[] w:new Object[][]{{"true",true},{"false",false},{"null",null}})if(s.startsWith((String)w[0],at)){at+=((String)w[0]).length();return w[1];}throw error("Literal");}
}
