/*
 * Holds a mutable value together with its unit. The copy constructor rejects null with
 * IllegalArgumentException.
 */
package com.elrora.data.dataholders;

import com.elrora.data.Units;

import java.io.Serializable;

public class ValueUnitDataHolder implements Serializable
{
   private static final long serialVersionUID = 5479979347100231153L;
   
   public double value;
   public Units unit;
   
   public ValueUnitDataHolder(Units unit) {
      this(0d, unit);
   }
 
   public ValueUnitDataHolder(ValueUnitDataHolder source) {
      if (source==null) throw new IllegalArgumentException();
      this.value = source.value;
      this.unit = source.unit;
   }
   
   public ValueUnitDataHolder(double value, Units unit)
   {
      this.value=value;
      this.unit=unit;
   }
}
