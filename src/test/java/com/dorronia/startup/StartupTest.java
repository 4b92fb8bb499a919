package com.dorronia.startup;

import android.content.Intent;

import com.dorronia.AppTestBase;
import com.dorronia.modules.TabsActivity;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * Jobs A1-A6: start and sign in.
 */
public class StartupTest extends AppTestBase {

    @Test
    public void launchWithoutSessionOpensSignIn() throws Exception {
        Intent start = new Intent(app, SplashActivity.class).putExtra("notif_type", 5);
        SplashActivity splash = launch(SplashActivity.class, start);
        Intent next = waitForStarted(splash);
        assertEquals(CodeCredsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(5, next.getIntExtra("notif_type", -1));
        CodeCredsActivity signIn = launch(CodeCredsActivity.class, next);
        assertEquals(true, signIn.findViewById(com.dorronia.pro.R.id.email_field).isShown());
    }

    @Test
    public void launchWithSessionOpensTabs() throws Exception {
        savedSession("ann@example.com");
        SplashActivity splash = launch(SplashActivity.class, new Intent(app, SplashActivity.class));
        Intent next = waitForStarted(splash);
        assertEquals(TabsActivity.class.getName(), next.getComponent().getClassName());
    }
}
