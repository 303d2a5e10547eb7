package dk.jalrolix.dispatch.reporting;

import org.json.JSONObject;

/**
 * Generate report JSON data
 * 
 */
public interface ReportJSON  {

    /**
     * Generate report details
     */
    public JSONObject extractJSON();
    
}
