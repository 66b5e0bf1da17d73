/*
 * Adds a string id to the inherited name and tag, with a copy constructor, clone and copy that
 * carry all three values across.
 */
package com.elrora.data.dataholders;

public class PrimaryKeyDataHolder extends NameDataHolder {
	private static final long serialVersionUID = 8637066324477275194L;

	public String id;
		
	public PrimaryKeyDataHolder(String id, String name, String tagName) {
		super(name, tagName);
		this.id = id;		
	}

	public PrimaryKeyDataHolder(PrimaryKeyDataHolder source) {
		super(source);
		// super.copy runs again inside copy, so the inherited values are set twice; only id is new
		// here.
		this.copy(source);
	}
	
	@Override
	public Object clone() {
		return new PrimaryKeyDataHolder(this);
	}	
	
	public void copy(PrimaryKeyDataHolder source) {		
		super.copy(source);
		this.id = source.id;
	}
}
