/*
 * Declares an enum-valued attribute over Gender for any Person subtype, passing the "gender" id
 * twice to the base constructor.
 */
package dk.jalrolix.dispatch.admin.attributes;

import dk.jalrolix.dispatch.admin.Gender;
import dk.jalrolix.dispatch.admin.Person;
import dk.jalrolix.dispatch.resource.ResourceEnumAttribute;

public class PersonGender<P extends Person> extends ResourceEnumAttribute<P, Gender>  {
	
	public static final String DEFAULT_ID="gender";
	
	public PersonGender(){
		super(DEFAULT_ID,DEFAULT_ID,Gender.class);
	}

}
