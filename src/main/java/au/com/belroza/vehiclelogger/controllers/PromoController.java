package au.com.belroza.vehiclelogger.controllers;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import au.com.belroza.vehiclelogger.Globals;
import au.com.belroza.vehiclelogger.fragments.PromoCodeFragment;
import au.com.belroza.vehiclelogger.providers.AnalyticsProvider;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Sends a promo code and email to the promo code service at Globals.promoCodeUrl, as a form POST
 * of "code" and "email". The service answers JSON {"success": true|false, "message": "..."}; an
 * accepted code's message is shown as it is. A success only shows the message: no feature is
 * unlocked here.
 */
public class PromoController {

    private static class PromoResponse {
        boolean success;
        String message;
    }

    /**
     * The request runs on a worker thread. With notifyUser set, the outcome goes to
     * PromoCodeFragment.instance on the main thread: showSuccess(message), showFailure(2) when the
     * code is refused, showFailure(1) when it could not be validated.
     */
    public static void validatePromoCode(final Context context, final String code, final String email, final boolean notifyUser) {
        AnalyticsProvider.logEvent(AnalyticsProvider.AnalyticCategory.Global, AnalyticsProvider.AnalyticAction.Promotion,
                AnalyticsProvider.AnalyticLabel.PromoCodeActivate);

        final Handler handler = new Handler(context.getMainLooper());
        Thread t = new Thread(new Runnable() {
            public void run() {
                int errorCode = 1;
                String message = null;
                HttpURLConnection connection = null;
                try {
                    String body = "code=" + URLEncoder.encode(code, "UTF-8") + "&email=" + URLEncoder.encode(email, "UTF-8");

                    connection = (HttpURLConnection) new URL(Globals.promoCodeUrl).openConnection();
                    connection.setConnectTimeout(15000);
                    connection.setReadTimeout(15000);
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                    OutputStream out = connection.getOutputStream();
                    out.write(body.getBytes("UTF-8"));
                    out.close();

                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        Log.w("PromoController", "Promo code validation failed, response: " + connection.getResponseCode());
                    } else {
                        StringBuilder text = new StringBuilder();
                        BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                        String line;
                        while ((line = reader.readLine()) != null) {
                            text.append(line);
                        }
                        reader.close();

                        PromoResponse response = new Gson().fromJson(text.toString(), PromoResponse.class);
                        if (response == null) {
                            Log.w("PromoController", "Promo code validation failed, empty response");
                        } else if (response.success) {
                            errorCode = 0;
                            message = response.message != null ? response.message : "";
                        } else {
                            Log.i("PromoController", "Promo code refused: " + response.message);
                            errorCode = 2;
                        }
                    }
                } catch (Exception e) {
                    Log.w("PromoController", "Promo code validation failed, stack: " + e);
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }

                if (!notifyUser) {
                    return;
                }
                final int result = errorCode;
                final String resultMessage = message;
                handler.post(new Runnable() {
                    public void run() {
                        try {
                            if (PromoCodeFragment.instance == null) {
                                return;
                            }
                            if (result == 0) {
                                PromoCodeFragment.instance.showSuccess(resultMessage);
                            } else {
                                PromoCodeFragment.instance.showFailure(result);
                            }
                        } catch (Exception e) {
                            Log.w("PromoController", "Failed to show promo code result, stack: " + e);
                        }
                    }
                });
            }
        });
        t.start();
    }
}
