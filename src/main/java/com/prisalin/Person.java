/*
 * Holds a contact's id, name and phone numbers, keeping each number both as given and reduced to
 * digits in two parallel lists, each joinable into a comma-separated string.
 */
package com.prisalin;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class Person {

	String	id			= "", myName = "", myNumber = "";
	List<String>	numbers			= new ArrayList<>();
	List<String>	numbersOriginal	= new ArrayList<>();

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public List<String> getNumbers() {
		return numbers;
	}

	public List<String> getNumbersOriginal() {
		return numbersOriginal;
	}

	public String getName() {
		return myName;
	}

	public void setName(String myName) {
		this.myName = myName;
	}

	public String getPhoneNum() {
		String s = "";
		if (numbers.size() > 0) {
			s = TextUtils.join(",", numbers);
		}
		return s;
	}

	public String getPhoneNumOriginal() {
		String s = "";
		if (numbersOriginal.size() > 0) {
			s = TextUtils.join(",", numbersOriginal);
		}
		return s;
	}

	/**
	 * Null or empty input is ignored. Otherwise both lists grow together, so index i matches: "+1
	 * (555) 123" is stored as is and as "1555123".
	 */
	public void setPhoneNum(String phone) {
		if (phone != null && phone.length() > 0) {
			numbersOriginal.add(phone);
			numbers.add(phone.replaceAll("[^0-9]", ""));
		}
	}

}
