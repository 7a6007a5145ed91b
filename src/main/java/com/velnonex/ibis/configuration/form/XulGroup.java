package com.velnonex.ibis.configuration.form;

/**
 * schnittstelle für alle FormularBlöcke die als "Gruppe" anerkannt werden sollen.
 * Diese müssen angesprochen werden in stellen wo die "hintergrundfarbe" benötigt wird
 *
 */
public interface XulGroup
{

}
