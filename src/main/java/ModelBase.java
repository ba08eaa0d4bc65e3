import java.io.Serializable;
import java.util.BitSet;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/** Base class for data model objects. It can have name, properties,
   * parent and listeners. The properties are stored as bit flags.
*/
public abstract class ModelBase implements Renderable, Cloneable, Serializable {

  /**
   * Shared by all subclasses and incremented in every constructor, so it holds the number of
   * models created so far. reset uses its current value as the suffix.
   */
  public static int modelCount=0;//for automatic numbering of models
  /**Name of this instance.*/
  public String name;
  /** Parent object, which is notified after the listeners.*/
	public Renderable parent;
	/** Objects that are notified when this instance propagates a change. */
	public transient Vector listeners;
  transient public Hashtable children;//object that are to be updated concerning this one
  /** Set of flags of this object.*/
  public BitSet tags;


  /**
   * The copy has its own tags BitSet, so setFlag on it leaves the original's flags alone. Parent,
   * listeners and children are cleared, so a copy starts unconnected. Returns null if Object.clone
   * fails.
   */
  public Object clone() {
  	ModelBase cloned;
    try {
      cloned = (ModelBase) super.clone();
    } catch (CloneNotSupportedException e) { 
    	// this should never happen since we are Cloneable
		e.printStackTrace(); 
		return null;
    }
    if (this.tags!=null)
        cloned.tags = (BitSet)this.tags.clone();
    cloned.parent = null;
    cloned.listeners = null;
    cloned.children = null;
    cloned.name = this.name;
    return cloned;
  }

	/* Generate a name different from the class name for this item. The name is
	 numbered, so that different instances can be distiguished.
	*/
	public void reset(){
		// Only fills in a missing or empty name. After three models have been constructed the
		// suffix is "_3".
		if (name==null||name.equals(""))
			name=StringTable.getString(15017)+"_"+modelCount;
	}
	/* Sets a user-defined name for this item. Null and empty names are ignored.*/
	public void setName(String str){
		if (str==null) return;
   		if (str.equals("")) return;
		else name=str;
	}
	/* Returns a name identifying this item.*/
  public final String getName() {  return name; }

	/* Returns false if the start object is neither this nor one of the children.*/
	public final boolean refreshChildren(Object startchild){
		// With no children there is nothing to refresh, and this counts as success.
		if (children==null) return true;
   		if (startchild==null) startchild=this;
   		else{
   			// The start object must be this or a value stored in children. Any other object is
   			// rejected before anything is refreshed.
   			if((startchild != this) && !children.contains(startchild)) return false;
		}
		ViewComponent comp;

		Enumeration e=children.elements();
		while(e.hasMoreElements()){
			comp=(ViewComponent)e.nextElement();
			// The child that started the change is skipped.
			if(comp==startchild) continue;
			// the other children that are showing and hear changes are refreshed
			if (comp.isShowing() && comp instanceof Renderable) ((Renderable)comp).update(this);
		}
		return true;
	}
 	  /**Implements the communication between the objects. */
	public boolean update(Object startObject) {
		// A start object that is neither this nor a child returns false and notifies no one,
		// except null. Null skips the child refresh but still notifies listeners and the parent.
		if ((startObject!=this)&&
			((startObject==null)||(children==null)||(!children.contains(startObject)))
		   )
		{
				if (startObject!=null) return false;
		}else{
			refreshChildren(startObject);
		}
		// Listeners are notified before the parent. The result is the parent's result, or true
		// when there is no parent.
		if (listeners!=null){
			Enumeration e = listeners.elements();
			while(e.hasMoreElements()) {
				((Renderable)e.nextElement()).update(this);
			}
		}
		if (parent!=null)
		 	return parent.update(this);
		else return true;
	}
  	/**Sets the flag with the given index. Other flags keep their values.
  */
  public final void setFlag(int i)  {
  	// Tags are created on first use, and null means every flag is false. The BitSet grows if i is
  	// 32 or more.
  	if (tags==null)
  		tags=new BitSet(32);
    tags.set(i);
  }
  /**Sets or clears the flag with the given index.*/
  public void setFlag(int i, boolean flag) {
  	if (flag) setFlag(i);
  	else if (tags!=null) tags.clear(i);
  }

	public ModelBase() {
		modelCount++;
		name = "";
        tags =  null; //all flags false
    	parent = null;
    	listeners = null;
		children = null;
	}

 public String toString() {
	  String s = ""; String version = StringTable.getVersion();
	  String authors = StringTable.getAuthors();

	 s += "PsObject.toString(): "+ super.toString() + "\n";

	 s +="\t ******* jv.object.PsObject *************\n";
	 s += "\t Name = "+ name  + "  Version = " + version + " by " + authors + "\n";
	 s += "\t m_tag = "+ tags + "\n";
	 return s;
 }
}
