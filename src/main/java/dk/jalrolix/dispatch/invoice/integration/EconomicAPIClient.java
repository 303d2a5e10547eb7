package dk.jalrolix.dispatch.invoice.integration;

import com.google.common.base.Preconditions;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Thin HTTP wrapper over the e-conomic REST endpoints. A 400 response becomes
 * IllegalArgumentException; any other unexpected status, network or JSON failure becomes
 * RuntimeException.
 */
public class EconomicAPIClient {


    /**
     * Flat name/value pairs, as HttpRequest.Builder.headers expects. The array must keep an even
     * length or build fails.
     */
    private final String[] requestHeaders;
    private final String baseUrl;

    /**
     * Constructs an EconomicAPIClient object with the given base URL, app token, and grant token.
     *
     * @param baseUrl the base URL for the API
     * @param appToken the app secret token for authorization
     * @param agreementGrantToken the agreement grant token for authorization
     */
    public EconomicAPIClient(String baseUrl, String appToken, String agreementGrantToken) {
        // Ensure baseUrl ends with a slash
        this.baseUrl = baseUrl.endsWith("/")?baseUrl:baseUrl+"/";

        // Check that required parameters are not null
        Preconditions.checkNotNull(baseUrl);
        Preconditions.checkNotNull(appToken);
        Preconditions.checkNotNull(agreementGrantToken);

        // Set request headers for the API requests
        this.requestHeaders = new String[]{
                "X-AppSecretToken", appToken, // Set the app secret token for authorization
                "X-AgreementGrantToken", agreementGrantToken, // Set the agreement grant token for authorization
                "Content-Type", "application/json" // Set the content type to JSON
        };
    }

    /**
     * Creates a customer with the given payload.
     *
     * @param payload JSON payload with customer details
     * @return the ID of the created customer
     * @throws RuntimeException if there is a network or parsing error, a non created status code or an unexpected error occurs
     * @throws IllegalArgumentException if there is a bad request to the Economic API
     */
    public String createCustomer(String payload) {
        // Create a new HTTP client
        HttpClient client = HttpClient.newHttpClient();

        // Build the HTTP request to create a customer with the given payload
        // and headers, and set the content type to JSON
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(baseUrl + "customers"))
                .headers(requestHeaders)
                .POST(HttpRequest.BodyPublishers.ofString(payload))
                .build();

        // Only IOException, InterruptedException and JSONException are wrapped below. The
        // status-code exceptions thrown inside this try pass through unwrapped.
        try {
            // Send the request and retrieve the response
            HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
        // If the response status code is not 201 (created), throw an exception
        if (response.statusCode() != 201) {
            // and if error is due to bad request throw illegal arg exception
            if (response.statusCode() == 400) {
                // A 400 is kept apart so callers can tell a rejected payload from a server or
                // network failure.
                throw new IllegalArgumentException("Bad request to economic. Status code: " + response.statusCode() + ", body: " + response.body());
            } else {
                throw new RuntimeException("Failed to create customer in economic. Status code: " + response.statusCode() + ", body: " + response.body());
            }
        }

        // Parse the response body as a JSON object and extract the customer ID
        JSONObject jsonResult = new JSONObject(response.body());
        // Return the customer number as a string
        String id = String.valueOf(jsonResult.getInt("customerNumber"));
        // getInt throws JSONException if customerNumber is missing or not numeric. That exception
        // is wrapped in RuntimeException below.
        return id;
        } catch (IOException | InterruptedException | JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Retrieves a customer with the given ID.
     *
     * @param id the ID of the customer to retrieve
     * @return the customer as a JSON object
     * @throws RuntimeException if there is a network or parsing error, a non-OK status code or an unexpected error occurs
     * @throws IllegalArgumentException if there is a bad request to the Economic API
     */
    public JSONObject getCustomer(String id) {
        // Create a new HTTP client
        HttpClient client = HttpClient.newHttpClient();
        // Build the HTTP request to retrieve a customer by ID with the specified headers
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(baseUrl+"customers/"+id)) // Set the URI for the API endpoint
                .headers(requestHeaders)
                .GET()
                .build();

        // The id is appended to the path as is. Characters illegal in a URI make URI.create throw
        // IllegalArgumentException before any request is sent.
        try {
            // Send the request and retrieve the response
            HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
            // If the response status code is not 200 (OK), throw an exception
            if (response.statusCode() != 200) {
                // and if error is due to bad request throw illegal arg exception
                if (response.statusCode() == 400) {
                    throw new IllegalArgumentException("Bad request to economic. Status code: " + response.statusCode() + ", body: " + response.body());
                } else {
                    throw new RuntimeException("Failed to get customer from economic. Status code: " + response.statusCode() + ", body: " + response.body());
                }
            }
            // Return the response body as a JSON object
            return new JSONObject(response.body());
        } catch (IOException | InterruptedException | JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Creates an invoice with the given payload.
     *
     * @param payload JSON payload with invoice details
     * @return the ID of the created invoice
     * @throws RuntimeException if there is a network or parsing error, or a non-created status code
     * @throws IllegalArgumentException if there is a bad request to the Economic API
     */
    public String createInvoice(String payload) {
        // Create a new HTTP client
        HttpClient client = HttpClient.newHttpClient();
        // Posts to the drafts endpoint, so the result is a draft invoice, identified by its
        // draftInvoiceNumber.
        try {
            // Build an HTTP request to create an invoice with the given payload
            HttpRequest request = HttpRequest.newBuilder()
                    .uri(URI.create(baseUrl + "invoices/drafts"))
                    .headers(requestHeaders)
                    .POST(HttpRequest.BodyPublishers.ofString(payload))
                    .build();
            // Send the request and retrieve the response
            HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
            // Check if the status code is 201 (created), and throw an exception if not
            if (response.statusCode() != 201) {
                // and if error is due to bad request throw illegal arg exception
                if (response.statusCode() == 400) {
                    throw new IllegalArgumentException("Bad request to economic. Status code: " + response.statusCode() + ", body: " + response.body());
                } else {
                    throw new RuntimeException("Failed to create invoice in economic: " + response.statusCode() + response.body());
                }
            }

            // Parse the response body as a JSON object and extract the draft invoice number
            JSONObject jsonResult = new JSONObject(response.body());
            // Return the draft invoice number as a string
            String id = String.valueOf(jsonResult.getInt("draftInvoiceNumber"));
            return id;
        } catch (IOException | InterruptedException | JSONException e) {
            throw new RuntimeException(e);
        }
    }
}
