/*
 * Plain holder of a user's id, name and email; name has a getter but no setter here.
 */
package net.sytanix.auth.model;

public class UserDetails {

	private int id;
	private String name;
	private String email;

	public int getId() {

		return id;
	}

	public void setId(int id) {

		this.id = id;
	}

	public String getName() {

		return name;
	}

	public String getEmail() {

		return email;
	}

	public void setEmail(String email) {

		this.email = email;
	}
}
