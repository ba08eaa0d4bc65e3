/*
 * Static helpers that read values from an XmlNode tree by element name. find and getText take the
 * given node when its own name matches, and otherwise the first match returned by findDescendant.
 * getInt and getDouble build on getText and return 0 when the node is null, nothing matches, the
 * text is null or empty, or the text fails to parse. findAll looks only at direct children.
 */
import java.io.Serializable;

public class TreeUtil
    implements Serializable
{

    public XmlNode root;

    public TreeUtil()
    {
        root = null;
    }

    public static XmlNode[] findAll(XmlNode node, String name)
    {
        if(node == null)
            return null;
        return node.getChildren(name);
    }

    public static int getInt(XmlNode node, String name)
    {
        String text = getText(node, name);
        if(text == null || text.equals(""))
            return 0;
        int value = 0;
        try
        {
            // Integer.parseInt does not trim, so " 12" yields 0. getDouble, by contrast, accepts "
            // 1.5", because Double parsing ignores surrounding whitespace.
            value = Integer.parseInt(text);
        }
        catch(NumberFormatException e)
        {
            value = 0;
        }
        return value;
    }

    public static double getDouble(XmlNode node, String name)
    {
        String text = getText(node, name);
        if(text == null || text.equals(""))
            return 0.0D;
        Double value = null;
        try
        {
            value = new Double(text);
        }
        catch(NumberFormatException e)
        {
            return 0.0D;
        }
        return value.doubleValue();
    }

    public static XmlNode find(XmlNode node, String name)
    {
        XmlNode match = null;
        if(node == null)
            return null;
        if(node.name != null && node.name.equals(name))
        {
            match = node;
        } else
        {
            match = node.findDescendant(name);
            if(match == null)
                return null;
        }
        return match;
    }

    public static String getText(XmlNode node, String name)
    {
        XmlNode match = null;
        if(node == null)
            return null;
        if(node.name != null && node.name.equals(name))
        {
            match = node;
        } else
        {
            match = node.findDescendant(name);
            if(match == null)
                return null;
        }
        return match.getText();
    }
}
