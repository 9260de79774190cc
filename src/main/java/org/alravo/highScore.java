/*
 * Holds ten scores and ten matching names in serializable form.
 */
package org.alravo;

import java.io.Serializable;

public class highScore implements Serializable{
	
	private static final long serialVersionUID = 1L;
	int[] highScore=new int[10];
	String[] highScoreName=new String[10];

	//constructor
	public highScore(){
	}
}
