/*
 * Builds MainActivity through create, start and resume under Robolectric and fills a menu through
 * its onCreateOptionsMenu. It then prints the title, the toggle button's text and torch state, and
 * every menu item title. main runs the same test through JUnitCore, so it can be started as a
 * plain Java program.
 */
package com.meltevel.flashblink;

import android.view.Menu;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the real MainActivity under Robolectric, the host here, and prints what its screen shows.
 * Run with: mvn -q test -Dtest=Launcher -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The host builds the options menu and hands it to the activity.
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        Button toggle = (Button) activity.findViewById(R.id.button1);
        // The torch state is read from the drawable resource the button background was created
        // from: ic_flashlight_on means on, and anything else means off.
        boolean on = shadowOf(toggle.getBackground()).getCreatedFromResId() == R.drawable.ic_flashlight_on;
        StringBuilder screen = new StringBuilder();
        screen.append("Title: ").append(activity.getTitle()).append('\n');
        screen.append("Button: ").append(toggle.getText()).append(" (torch ").append(on ? "on" : "off").append(")\n");
        screen.append("Menu:");
        for (int i = 0; i < menu.size(); i++) {
            screen.append(' ').append('[').append(menu.getItem(i).getTitle()).append(']');
        }
        System.out.println(screen);
    }

    public static void main(String[] args) {
        JUnitCore.main(Launcher.class.getName());
    }
}
