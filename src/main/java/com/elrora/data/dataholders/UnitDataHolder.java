/*
 * Describes how a value is shown: its Units value, a decimal count and a name. A holder can be
 * overwritten in place from another one, and getEmptyUnit gives a placeholder with Units.Empty,
 * zero decimals and an empty name.
 */
package com.elrora.data.dataholders;

import com.elrora.data.Units;

import java.io.Serializable;

public class UnitDataHolder implements Serializable
{
   private static final long serialVersionUID = -2351389349405768490L;
   private Units unit;
   private int decimals;
   private String name;
   
   
   private UnitDataHolder()
   {
      unit = Units.Empty;
      decimals = 0;
      name = "";
   }
   
   public UnitDataHolder(String name, int decimals, Units unit)
   {
      // Negative counts are clamped to zero, so -2 is stored as 0, and a null name is stored as
      // empty.
      this.decimals = decimals<0 ? 0 : decimals;
      this.unit = unit;
      this.name = name==null ? "" : name;
   }
   
   public int getDecimals()
   {
      return decimals;
   }
   
   public String getName()
   {
      return name;
   }
   
   public Units getUnit()
   {
      return unit;
   }
   
   public static final UnitDataHolder getEmptyUnit()
   {
      return new UnitDataHolder();
   }
   
   /**
    * Overwrites all three fields from source, and a null source leaves this holder unchanged.
    */
   public void copy(UnitDataHolder source)
   {
      if (source!=null)
      {
         decimals = source.decimals;
         name = source.name;
         unit = source.unit;
      }
   }
}
