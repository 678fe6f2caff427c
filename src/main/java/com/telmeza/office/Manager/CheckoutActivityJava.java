/*
 * Shows the chosen package and its GBP total, then charges that amount through CardPayments when
 * Pay is tapped. An approved charge passes every incoming extra on to Confirmation and closes this
 * screen; a refused one keeps it open so the user can retry.
 */
package com.telmeza.office.Manager;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import cardpayment.CardPayments;

/**
 * Takes the payment for the package chosen on the renew sheet; when paid, Confirmation activates
 * it with the same extras.
 */
public class CheckoutActivityJava extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_checkout);
        String money = getIntent().getStringExtra("money");
        ((TextView) findViewById(R.id.checkoutpackage)).setText(getIntent().getStringExtra("Packagename"));
        ((TextView) findViewById(R.id.checkouttotal)).setText("total GBP " + money);
        findViewById(R.id.pay).setOnClickListener(v -> CardPayments.charge(money, "GBP", paid -> {
            if (paid) {
                // putExtras copies the whole incoming bundle, so Confirmation gets the package
                // name, money, type and limit without naming each key here.
                startActivity(new Intent(this, Confirmation.class).putExtras(getIntent()));
                finish();
            } else {
                Toast.makeText(this, "The payment did not go through", Toast.LENGTH_LONG).show();
            }
        }));
    }
}
