package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the subscription server (login.php, RetrieveMobileNumbers.php, PhoneDetails.php,
 * multisite.php) on 127.0.0.1:18081, over the accounts in seed/subscription.json. Each account
 * has a PIN, the mobile token of its registered phone and one or more sites (hub id, hub token,
 * the hub's access token, subscription package, up to five numbers for push notifications). An
 * account whose phone registration is invalid answers "3" (one site) or "4" (several) until one
 * of its numbers is registered again through PhoneDetails.php, which issues a new mobile token.
 */
public class SubscriptionServer {

    public static final int PORT = 18081;

    private final JsonArray accounts;
    private int issuedTokens = 0;

    SubscriptionServer(JsonObject seed) {
        accounts = seed.getAsJsonArray("accounts");
    }

    public static void main(String[] args) throws Exception {
        SubscriptionServer stand = new SubscriptionServer(Http.seed("subscription"));
        HttpServer server = Http.listen(PORT);
        Http.route(server, "/login.php", exchange -> Http.reply(exchange, 200, stand.login(Http.jsonBody(exchange))));
        Http.route(server, "/RetrieveMobileNumbers.php", exchange -> Http.reply(exchange, 200, stand.retrieveMobileNumbers(Http.jsonBody(exchange))));
        Http.route(server, "/PhoneDetails.php", exchange -> Http.reply(exchange, 200, stand.phoneDetails(Http.jsonBody(exchange))));
        Http.route(server, "/multisite.php", exchange -> {
            JsonObject reply = stand.multisite(Http.jsonBody(exchange));
            Http.reply(exchange, reply == null ? 403 : 200, reply == null ? "{}" : reply);
        });
        server.start();
        Http.ready("subscription", PORT);
    }

    private static String text(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    /** The account with this e-mail address and PIN, or null. */
    private JsonObject account(String emailId, String pin) {
        for (JsonElement element : accounts) {
            JsonObject account = element.getAsJsonObject();
            if (text(account, "emailId").equalsIgnoreCase(emailId) && text(account, "loginPin").equals(pin)) {
                return account;
            }
        }
        return null;
    }

    /** The site's registered numbers in the five-slot form (CountryCodeN, MobileNumberN). */
    private static void putNumbers(JsonObject target, JsonObject site) {
        JsonArray numbers = site.getAsJsonArray("numbers");
        for (int slot = 1; slot <= 5; slot++) {
            JsonObject number = numbers != null && slot <= numbers.size() ? numbers.get(slot - 1).getAsJsonObject() : null;
            target.addProperty("CountryCode" + slot, number == null ? "" : text(number, "countryCode"));
            target.addProperty("MobileNumber" + slot, number == null ? "" : text(number, "mobileNumber"));
        }
    }

    JsonObject login(JsonObject request) {
        JsonObject reply = new JsonObject();
        JsonObject account = account(text(request, "emailId"), text(request, "loginPin"));
        if (account == null) {
            reply.addProperty("success", "0");
            return reply;
        }
        JsonArray sites = account.getAsJsonArray("sites");
        boolean multiSite = sites.size() > 1;
        if (account.has("tokenInvalid") && account.get("tokenInvalid").getAsBoolean()) {
            if (multiSite) {
                reply.addProperty("success", "4");
                JsonArray mobileNumbers = new JsonArray();
                for (JsonElement site : sites) {
                    JsonObject numbers = new JsonObject();
                    putNumbers(numbers, site.getAsJsonObject());
                    mobileNumbers.add(numbers);
                }
                reply.add("MobileNumbers", mobileNumbers);
            } else {
                reply.addProperty("success", "3");
                reply.addProperty("HubId", text(sites.get(0).getAsJsonObject(), "HubId"));
            }
            return reply;
        }
        if (multiSite) {
            reply.addProperty("success", "2");
            reply.addProperty("mobileToken", text(account, "mobileToken"));
            JsonArray hubDetails = new JsonArray();
            for (JsonElement element : sites) {
                JsonObject site = element.getAsJsonObject();
                JsonObject hub = new JsonObject();
                hub.addProperty("HubId", text(site, "HubId"));
                hub.addProperty("HubToken", text(site, "HubToken"));
                hub.addProperty("SubscriptionType", text(site, "SubscriptionType"));
                hub.addProperty("propertyReference", text(site, "propertyReference"));
                putNumbers(hub, site);
                hubDetails.add(hub);
            }
            reply.add("hubDetails", hubDetails);
            return reply;
        }
        JsonObject site = sites.get(0).getAsJsonObject();
        reply.addProperty("success", "1");
        reply.addProperty("HubId", text(site, "HubId"));
        reply.addProperty("SubscriptionType", text(site, "SubscriptionType"));
        putNumbers(reply, site);
        JsonObject token = new JsonObject();
        token.addProperty("access-token", text(site, "accessToken"));
        token.addProperty("HubToken", text(site, "HubToken"));
        reply.add("token", token);
        reply.addProperty("stream-path", text(site, "streamPath"));
        reply.addProperty("mobileToken", text(account, "mobileToken"));
        return reply;
    }

    JsonObject retrieveMobileNumbers(JsonObject request) {
        JsonObject numbers = new JsonObject();
        numbers.addProperty("result", "failure");
        JsonObject account = account(text(request, "emailId"), text(request, "loginPin"));
        if (account != null) {
            for (JsonElement element : account.getAsJsonArray("sites")) {
                JsonObject site = element.getAsJsonObject();
                if (text(site, "HubId").equals(text(request, "hubId"))) {
                    numbers.addProperty("result", "success");
                    putNumbers(numbers, site);
                }
            }
        }
        JsonObject reply = new JsonObject();
        reply.add("RetrieveMobileNumbers", numbers);
        return reply;
    }

    /**
     * Registers the phone for push notifications under one of an account's numbers (the number
     * as the app formats it: "+", country code, number) and issues the phone a new mobile token.
     */
    JsonObject phoneDetails(JsonObject request) {
        JsonObject details = new JsonObject();
        details.addProperty("result", "failure");
        String mobileNo = text(request, "mobileNo");
        for (JsonElement element : accounts) {
            JsonObject account = element.getAsJsonObject();
            for (JsonElement site : account.getAsJsonArray("sites")) {
                for (JsonElement number : site.getAsJsonObject().getAsJsonArray("numbers")) {
                    JsonObject slot = number.getAsJsonObject();
                    String formatted = "+" + text(slot, "countryCode").replace("+", "") + text(slot, "mobileNumber");
                    if (formatted.equals(mobileNo) && details.get("result").getAsString().equals("failure")) {
                        issuedTokens++;
                        String mobileToken = "mobile-" + text(account, "emailId").replaceAll("[^A-Za-z0-9]", "-") + "-" + issuedTokens;
                        account.addProperty("mobileToken", mobileToken);
                        account.addProperty("tokenInvalid", false);
                        account.addProperty("registeredNumber", mobileNo);
                        account.addProperty("registeredImei", text(request, "IMEI"));
                        account.addProperty("registeredDeviceType", text(request, "deviceType"));
                        details.addProperty("result", "success");
                        details.addProperty("mobileToken", mobileToken);
                        System.out.println("registered " + mobileNo + " for " + text(account, "emailId"));
                    }
                }
            }
        }
        JsonObject reply = new JsonObject();
        reply.add("PhoneDetails", details);
        return reply;
    }

    /** The hub's access token and stream path for a site, if the mobile token is its account's. */
    JsonObject multisite(JsonObject request) {
        for (JsonElement element : accounts) {
            JsonObject account = element.getAsJsonObject();
            for (JsonElement siteElement : account.getAsJsonArray("sites")) {
                JsonObject site = siteElement.getAsJsonObject();
                if (text(site, "HubToken").equals(text(request, "hubToken"))
                        && text(account, "mobileToken").equals(text(request, "mobileToken"))) {
                    JsonObject reply = new JsonObject();
                    reply.addProperty("tempToken", text(site, "accessToken"));
                    reply.addProperty("stream-path", text(site, "streamPath"));
                    return reply;
                }
            }
        }
        return null;
    }
}
