package com.galritra.na.epod;

import android.content.Context;

/**
 * Represent an exception
 */
public class EPDException extends Exception
{
	public EPDException(int errorMessageId)
	{
		// The superclass message is the resource id written as digits; use getMessage(Context) for
		// the readable text.
		super(String.valueOf(errorMessageId));	//must convert it to string first
		messageStringId = errorMessageId;		//to ensure the original string returned when get message

	}

	public String getMessage(Context ctx)
	{
		return ctx.getString(messageStringId);
	}
	
	public int getMessageStringId()
	{
		return messageStringId;
	}
	
	private int messageStringId = -1;
}
