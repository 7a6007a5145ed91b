/*
 * Pairs a class with an instance of it. getType returns Class.getName of the stored class, so it
 * needs a non-null class.
 */
package com.velnonex.ibis.plugins.reflection.generator.model;

public class Parameter {
  
	private Class<?> fParameterClass = null;
	private Object fParameterInstance = null;
	
	public Parameter (Class<?> parameterClass, Object parameterInstance){
		fParameterClass = parameterClass;
		fParameterInstance = parameterInstance;
	}
	
	public Object getClassInstance(){
		return fParameterInstance;
	}
	
	public Class<?> getParameterClass(){
		return fParameterClass;
	}
	
	public String getType(){
		return fParameterClass.getName();
	}
}
