/*
 * JSON format for visit profiles grouped under "employee".
 */
package dk.jalrolix.dispatch.visitprofile;

public class VisitProfileEmployeesJSON extends VisitProfileJSON {


  public VisitProfileEmployeesJSON() {
    super("employee");
  }



}
