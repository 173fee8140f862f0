/*
 * Holds one root XmlElement and converts it to or from an XML string, reusing the root on each
 * parse.
 */
package ru.dalvalia.xml;

public class XmlDocument
{
	public XmlElement root = new XmlElement(null, null); 
	
	public String toXml()
	{
		StringBuffer sb = new StringBuffer();
		root.writeTo(sb);
		return sb.toString();
	}
	
	public void parse(String xml)
	{
		if(xml!=null && xml.length()>0)
		{
			root.clear();
			root.parseElement(xml, 0);
		}
	}
}
