/** An integer based value with a range and step sizes that can be used as control.
  */
public final class TickAxis extends ModelBase {

	/**
	 * min, max, step and largeStep are the limits. rangeMin and rangeMax form the current range
	 * that value is kept in.
	 */
	public int defaultValue=0;
	public int min=-10;
	public int max=10;
	public int step=1;
	public int largeStep=10;
	public int value=0;
	public int rangeMin;
	public int rangeMax;
	public boolean enabled=true;

	public final void setEnabled(boolean enable){
		if(enabled==enable) return;
		enabled=enable;
 		refreshChildren(this);
	}

   /** Sets the new range of the axis and clamps the current value into it*/
	public final void setRange(int min, int max){
		setRange(min,max,step,largeStep);
	}

	/**
	 * The order matters. The range is built from the limits, then the default value is included,
	 * widening the range if needed, and then all children are refreshed.
	 */
	public final void reset(){
		super.reset();
		setRange(min,max,step,largeStep);
		includeValue(defaultValue);
		refreshChildren(this);
	}

   /** Sets the new range of the axis and clamps the current value into it*/
	public final void setRange(int min, int max, int step, int largeStep){
		// Reversed bounds are swapped, so setRange(10, -10) equals setRange(-10, 10).
		if(max<min){int temp=min;min=max;max=temp;}
		if(step>max-min) step=Math.max((int)((max-min)/100.),1);
		if(largeStep>max-min) largeStep=Math.max((int)((max-min)/10.),1);
		rangeMin = min;
		rangeMax = max;
		int clamped;
		if ((clamped=value)<rangeMin) clamped=rangeMin;
		if (rangeMax<clamped) clamped=rangeMax;
		// clamped is already inside the range, so includeValue does not widen it.
		includeValue(clamped);
	}

  public final void setValue(int value){
		setValue(value,null);
	}

  public final void setValue(int value, Object child){
    	if (value<rangeMin) value=rangeMin;
		else if (rangeMax<value) value=rangeMax;
		// An unchanged value refreshes no children.
		if (this.value==value) return;
		else this.value = value;
	 	refreshChildren(child);
	}

	/**
	 * The limits are widened to hold the default value rather than the value being clamped.
	 */
	public final void setDefaultValue(int value){
		if (min>value) min=value;
		if (max<value) max=value;
		defaultValue=value;
	}

   /** Sets the limit range, the step size for small and large moves */
	public final void setLimits(int min, int max, int step, int largeStep){
		if(max<min){int temp=min;min=max;max=temp;}
		// setLimits(0, 50, 100, 100) stores step 1 and largeStep 5. A span below 100 still gives a
		// step of 1.
		if(step>max-min) step=Math.max((int)((max-min)/100.),1);
		if(largeStep>max-min) largeStep=Math.max((int)((max-min)/10.),1);
		this.min = min;
		this.max = max;
		this.step = step;
		this.largeStep = largeStep;
		if (defaultValue<this.min) defaultValue=this.min;
		if (defaultValue>this.max) defaultValue=this.max;
	}


  /**
   * The range is widened to contain value instead of clamping it.
   */
  public final void includeValue(int value){
    if (rangeMin>value) rangeMin=value;
    if (rangeMax<value) rangeMax=value;
    setValue(value,this);
  }

	public TickAxis(String n, Renderable p){
		super.setFlag(4);
		super.setFlag(7);
        parent=p;
		// The name is set before reset, so a non-empty name is kept.
		setName(n);
		reset();
	}

}
