/*
 * Holds one node of a tree read from XML: a name, string attributes in a lazily created Hashtable,
 * accumulated text and an optional list of extra data objects. Children form a singly linked list
 * through firstChild and each child's next field. lastChild is kept as the tail, so addChild
 * appends without walking the list. Text arrives in chunks through appendText and is read back by
 * getText, which turns any buffered text into a single String.
 */
import java.io.Serializable;
import java.util.Hashtable;
import java.util.Vector;

public class XmlNode
    implements Serializable
{

    public String name;
    public Hashtable attributes;
    public String text;
    /**
     * Holds only the latest chunk given to appendText or setText, and endsWith checks this chunk
     * rather than the whole text.
     */
    public String lastText;
    public StringBuffer textBuffer;
    public Vector data;
    public XmlNode parent;
    public XmlNode next;
    public XmlNode firstChild;
    public XmlNode lastChild;
    public boolean visible;
    public boolean dirty;

    public final boolean endsWith(char c)
    {
        if(lastText == null)
            return false;
        // An empty last chunk ends with no character.
        if(lastText.length() == 0)
            return false;
        return lastText.charAt(lastText.length() - 1) == c;
    }

    public final boolean hasChild(String childName)
    {
        for(XmlNode child = firstChild; child != null; child = child.next)
            if(child.name != null && child.name.equals(childName))
                return true;

        return false;
    }

    public final boolean hasText()
    {
        // Returns true even for an empty string, since only null storage counts as having no text.
        return text != null || textBuffer != null;
    }

    public XmlNode(String name)
    {
        this.name = name;
        visible = true;
        dirty = false;
    }

    public final String getAttribute(String key)
    {
        if(attributes == null)
            return null;
        else
            return (String)attributes.get(key);
    }

    public final XmlNode addChild(XmlNode child)
    {
        if(child == null)
            return null;
        child.parent = this;
        if(firstChild == null)
        {
            firstChild = child;
            lastChild = child;
        } else
        {
            lastChild.next = child;
            lastChild = child;
        }
        return child;
    }

    public final void setAttribute(String key, String value)
    {
        // Null or empty values are dropped, so getAttribute returns null for them and any earlier
        // value under the same key stays. Hashtable rejects a null key.
        if(value == null || value.equals(""))
            return;
        if(attributes == null)
            attributes = new Hashtable();
        attributes.put(key, value);
    }

    /**
     * Returns null rather than an empty array when nothing matches; a child with a null name makes
     * no match.
     */
    public final XmlNode[] getChildren(String childName)
    {
        Vector matches = null;
        for(XmlNode child = firstChild; child != null; child = child.next)
            if(child.name != null && child.name.equals(childName))
            {
                if(matches == null)
                    matches = new Vector();
                matches.addElement(child);
            }

        if(matches != null)
        {
            XmlNode children[] = new XmlNode[matches.size()];
            matches.copyInto(children);
            return children;
        } else
        {
            return null;
        }
    }

    public final void addData(Object item)
    {
        if(data == null)
            data = new Vector();
        data.addElement(item);
    }

    public final void setNext(XmlNode sibling)
    {
        if(sibling == null)
        {
            next = null;
            return;
        } else
        {
            next = sibling;
            sibling.parent = parent;
            return;
        }
    }

    // Short text is kept as a String; once it grows past 100 characters it moves into a buffer.
    public final void appendText(String chunk)
    {
        if(chunk == null)
            return;
        // The length check happens before the append. 90 stored characters plus a 20-character
        // chunk stay a String of 110, and the next chunk then moves everything into the buffer and
        // clears text.
        if(textBuffer == null)
            if(text == null)
                text = chunk;
            else
            if(text.length() < 100)
                text += chunk;
            else
            {
                textBuffer = new StringBuffer(text + chunk);
                text = null;
            }
        else
            textBuffer.append(chunk);
        lastText = chunk;
    }

    public final void setText(String value)
    {
        if(textBuffer != null)
            textBuffer = null;
        text = value;
        lastText = value;
    }

    public final String getText()
    {
        if(textBuffer != null)
        {
            // The buffer is folded back into text and dropped. The next appendText therefore
            // starts a new buffer if text holds 100 or more characters.
            text = textBuffer.toString();
            textBuffer = null;
        }
        return text;
    }

    public final XmlNode getFirstChild()
    {
        return firstChild;
    }

    // Looks at the direct children first, then searches each child's subtree in order.
    public final XmlNode findDescendant(String childName)
    {
        XmlNode child;
        // Direct children are checked before any deeper level, so a matching child wins over a
        // match nested inside an earlier sibling. Below that, the search is depth-first, with
        // recursion as deep as the tree.
        for(child = firstChild; child != null; child = child.next)
            if(child.name != null && child.name.equals(childName))
                return child;

        for(child = firstChild; child != null; child = child.next)
        {
            XmlNode found = child.findDescendant(childName);
            if(found != null)
                return found;
        }

        return null;
    }
}
