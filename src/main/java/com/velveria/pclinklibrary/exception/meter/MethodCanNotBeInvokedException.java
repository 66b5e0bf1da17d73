package com.velveria.pclinklibrary.exception.meter;

/**
 * If you call the method, but this method can't be invoked. 
 * 
 */
public class MethodCanNotBeInvokedException extends RuntimeException{

	/**
	 * Serial version UID.
	 */
	private static final long serialVersionUID = -6088319123222468421L;

	/**
	 * Unchecked, so the throws clauses that name it are documentation only.
	 */
	public MethodCanNotBeInvokedException(String errMsg){
		super(errMsg);
	}
	
}
