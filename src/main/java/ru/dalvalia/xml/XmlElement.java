/*
 * Represents a node of a minimal XML tree made of a tag name, trimmed text, a parent link and a
 * child array, with no support for attributes, escaping or self-closing tags. parseElement walks
 * the string by index, recursing into children until it meets a closing tag, and returns where the
 * next sibling's tag begins. writeTo emits the same shape back, and lookups by tag name scan
 * children in order.
 */
package ru.dalvalia.xml;

import java.util.Vector;

public class XmlElement
{
	public String tagName;
	public String text = null;
	public XmlElement parent;
	/**
	 * Grows by one slot per addChild by copying the old array, so insertion order is kept.
	 */
	public XmlElement[] children = new XmlElement[0]; 
	
	public XmlElement(String name, XmlElement parent)
	{
		tagName = name;
		this.parent = parent;
	}
	
	public int getIntValue(String name, int defaultValue)
	{
		XmlElement e = getChild(name);
		// Only the first child with that name is read; see getChild.
		return e!=null ? Integer.parseInt(e.text) : defaultValue;
	}
	
	public XmlElement addChild(String name)
	{
		XmlElement[] tmp = children;		 
		children = new XmlElement[children.length + 1];
		System.arraycopy(tmp, 0, children, 0, tmp.length);		
		children[children.length - 1] = new XmlElement(name, this);		
		children[children.length - 1] = new XmlElement(name, this);
		return children[children.length - 1];
	};
	
	public void clear()
	{
		// Recursively empties the subtree and drops the parent link; XmlDocument.parse calls this
		// on the root before reparsing.
		tagName = null;
		text = null;
		parent = null;
		
		for (int i = 0; i < children.length; i++)
		{
			children[i].clear();
			children[i] = null;
		};
		
		children = new XmlElement[0];
	}
	
	/**
	 * Text is appended unescaped, and a null tagName produces bare <> and </> tags.
	 */
	public void writeTo(StringBuffer sb)
	{
		sb.append('<');
		
		if (tagName!=null) sb.append(tagName); 
		sb.append('>');
		
		if (text!=null) sb.append(text);	
		
		// добавляем дочерние элементы
		for (int i = 0; i < children.length; i++) 
			children[i].writeTo(sb);  

		sb.append('<');
		sb.append('/');
		
		if (tagName!=null) sb.append(tagName); 
		sb.append('>');
	}
	
	/**
	 * Returns the index of the next '<' after this element's matching closing tag, the closing
	 * tag's own index when its name differs, or -1 when input ends or a tag is unterminated. For
	 * example, "<a>1</a><b>" parsed from 0 returns 8.
	 */
	public int parseElement(String xml, int from)
	{
		int i = from, k = -1;
		
		// находим открывающий тег
		k = xml.indexOf('<',i);
		i = k;
		if (k!=-1)
		{ 
			// находим конец тега
			k = xml.indexOf('>',i);
			if (k!=-1)
			{
				// имя элемента
				tagName = xml.substring(i+1,k).trim();
				i = k+1;
					
				// текстовое содержимое элемента
				k = xml.indexOf('<',i);
				if (k!=-1)
				{
					text = xml.substring(i,k).trim();
					i = k; 
					int len = xml.length();
					
					// Each child's returned index becomes the start of the next child.
					while(i + 1 < len && xml.charAt(i + 1) != '/') // пока не закрывающий тег
					{
						XmlElement el = addChild(null);
						i = el.parseElement(xml, i);
						
						if (i == -1)
							break;
					};
					
					if (xml.charAt(i + 1) == '/') // закрывающий тег: если совпадает с именем, переходим к следующему тегу
					{							
						int j = xml.indexOf('>', i);
						if (j != -1)
							if (tagName.equals(xml.substring(i + 2, j).trim()) )							
								return xml.indexOf('<', j);														
					};
				}
				else
					i = -1;
			}
			else
				i = -1; // a tag without '>' ends the input
		};
		
		return i;
	}
	
	public XmlElement getChild(String name)
	{
		// A null name and no match both yield null.
		if (name!=null)
		{
			for (int i = 0; i < children.length; i++)
				if (name.equals(children[i].tagName))
					return children[i];
		};
		
		return null;
	}
	
	public XmlElement[] getChildren(String name)
	{
		if (name!=null)
		{
			Vector<XmlElement> arr = new Vector<XmlElement>();
			
			for (int i = 0; i < children.length; i++)
				if (name.equals(children[i].tagName)) arr.add(children[i]);
			
			// Returns null rather than an empty array when nothing matches.
			if(arr.size() > 0)
			{
				XmlElement[] res = new XmlElement[arr.size()];
				
				System.arraycopy(arr.toArray(), 0, res, 0, res.length);
				return res;				
			};
		};
		
		return null;
	}
}
