/*
 * Logs the user out: it starts a logout task with the current user token and server, then calls
 * UserController.logout, removes the DomainController instance, opens the login screen and
 * broadcasts the logout action defined by SecuredActivity.
 */
package com.miletix.uadmin.helper;

import android.app.Activity;
import android.content.Intent;

import com.miletix.uadmin.activity.LoginActivity;
import com.miletix.uadmin.activity.SecuredActivity;
import com.miletix.uadmin.controller.DomainController;
import com.miletix.uadmin.controller.UserController;
import com.miletix.uadmin.task.LogoutTask;

public class LogoutHelper {

    public static void logout(Activity activity) {
        UserController userController = new UserController(activity);
        LogoutTask logoutTask = new LogoutTask(activity);
        // The arguments are read here, before userController.logout() below, so the task receives
        // the session values as they were before logout.
        logoutTask.execute(
                userController.getUserToken(),
                userController.getServer()
        );
        userController.logout();
        DomainController.removeInstance();
        activity.startActivity(LoginActivity.getCallingIntent(activity));
        activity.sendBroadcast(new Intent(SecuredActivity.ACTION_LOGOUT));
    }
}
