package com.pelnovia.apps.md.controller;

/**
 * An error opening or converting a book. Code 1004: the passphrase does not unlock the book.
 */
public class MDException extends Exception {

	private final int code;

	public MDException(int code, String message) {
		super(message);
		this.code = code;
	}

	public MDException(String message) {
		this(0, message);
	}

	public int getCode() {
		return code;
	}
}
