/** A floating point based value with a range and step sizes that can be used as control.
  */
public final class AxisScale extends ModelBase {

	public int stepCount;
	public double defaultValue=0.0;
	public double min=-10.;
	public double max=10.;
	public double defaultStep=.1;
	public double largeStep=1.;
	public double value=0.;
	public double rangeMin;
	public double rangeMax;
	public double step;
	public boolean enabled=true;

	public final void setEnabled(boolean enable){
		if(enabled==enable) return;
		enabled=enable;
 		refreshChildren(this);
	}

   /** Sets the new range of the axis and clamps the current value into it*/
	public final void setRange(double min, double max){
		setRange(min,max,defaultStep,largeStep);
	}

	public final void reset(){
		super.reset();
		setRange(min,max,defaultStep,largeStep);
		// value is reset to 0 before the default value is included, so any earlier value is
		// discarded.
		value=0.;
		includeValue(defaultValue);
		refreshChildren(this);
	}

   /** Sets the new range and the step size of the axis and clamps the current value into it*/
	public final void setRange(double min, double max, double step, double largeStep){
		if(max<min){double temp=min;min=max;max=temp;}
		// A step not smaller than the span becomes 1% of it. setRange(0, 5, 10, 10) gives step
		// 0.05 and largeStep 0.5.
		if(step>=(max-min)) step=(max-min)/100.;
		if(largeStep>=(max-min)) largeStep=(max-min)/10.;
		rangeMin = min;
		rangeMax = max;
		this.step = step;
		// The count covers the range plus one large step. With min 0, max 100, step 0.5 and
		// largeStep 2 it is 204.
		stepCount = (int)((rangeMax-rangeMin+largeStep)/step);
		double clamped;
		if ((clamped=value)<rangeMin) clamped=rangeMin;
		if (rangeMax<clamped) clamped=rangeMax;
		includeValue(clamped);
	}

  public final void setValue(double value){
		setValue(value,null);
	}

  public final void setValue(double value, Object child){
    	// A value at or beyond a bound is pinned and the start child becomes this. That way the
    	// child that caused the change is refreshed as well.
    	if (value<=rangeMin) {value=rangeMin;child = this;}
		else if (rangeMax<=value) {value=rangeMax;child = this;}

		// Doubles are compared exactly, and an equal value refreshes nothing.
		if (this.value==value) return;
		else this.value = value;
	 	refreshChildren(child);
	}

	public final void setDefaultValue(double value){
		if (min>value) min=value;
		if (max<value) max=value;
		defaultValue=value;
	}

   /** Sets the limit range and widens the range to it*/
	public final void setLimits(double min, double max){
		setLimits(min,max,defaultStep,largeStep);
		setRange(min,max);
	}

   /** Sets the limit range, the step size for small and large moves */
	public final void setLimits(double min, double max, double step, double largeStep){
		if(max<min){double temp=min;min=max;max=temp;}
		// Unlike setRange, a step exactly equal to the span is kept here.
		if(step>max-min) step=(max-min)/100.;
		if(largeStep>max-min) largeStep=(max-min)/10.;
		this.min = min;
		this.max = max;
		this.defaultStep = step;
		this.largeStep = largeStep;
		if (defaultValue<this.min) defaultValue=this.min;
		if (defaultValue>this.max) defaultValue=this.max;
	}


  public final void includeValue(double value){
    	if (rangeMin>value) rangeMin=value;
    	if (rangeMax<value) rangeMax=value;
    	setValue(value,this);
  }

  public final double getValue() {return value;}

	public AxisScale(String n, Renderable p){
		super.setFlag(4);
		super.setFlag(7);
        	parent=p;
		// The name is set before reset, so a non-empty name is kept. reset also sets
		// the initial range and value.
		setName(n);
		reset();
	}

}
