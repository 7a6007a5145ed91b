package com.velnonex.ibis.configuration.form;

import java.awt.Component;
import java.awt.Container;

import org.dom4j.Element;

/**
 * Turns one dom4j XUL element into an AWT component, given the container it would otherwise be
 * placed in.
 */
public interface XulFactory
{
  
  /**
   * 
   * @param pElement devliert das jeweilige ELement
   * @param pGroup die Area in die das Element reinmüsste wenn es denn keine eigene Area braucht
   * @return die instanz der Komponente
   */
  Component createXulComponent(Element pElement, Container pGroup);
  
}
