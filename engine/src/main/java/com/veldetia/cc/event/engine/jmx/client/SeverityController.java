/*
 * Command-line tool that reads or sets the dispatcher's severity threshold through its JMX proxy:
 * -g prints the threshold, and -s followed by one level changes it. Argument errors and connection
 * or server failures print a message and end the process with status 1. Success ends it with
 * status 0.
 */
package com.veldetia.cc.event.engine.jmx.client;

import com.veldetia.cc.event.engine.EventManagementException;
import com.veldetia.cc.event.engine.node.filter.SimpleSeverityFilterMBean;

import java.util.logging.Level;
import java.util.logging.Logger;

public class SeverityController
{
    private enum Action {SET, GET};
    private SimpleSeverityFilterMBean mbean;
    public static void main(String[] args)
    {
        Action action = null;
        String severity = "";
        if (args.length == 0)
        {
            printErrorMessage("Insufficient arguments provided");
        }
        // printErrorMessage exits the process, so a missing argument never reaches this index and
        // action is never null at the switch.
        if (args[0].equals("-g"))
        {
            action = Action.GET;
        }
        else if (args[0].equals("-s"))
        {
            if (args.length == 1)
            {
                printErrorMessage("Insufficient arguments provided");
            }
            else if (args.length > 2)
            {
                printErrorMessage("Expecting 2 arguments, got " + args.length);
            }
            else
            {
                action = Action.SET;
                severity = args[1];
            }
        }
        else
        {
            printErrorMessage("Invalid argument - " + args[0]);
        }
        
        SeverityController controller = new SeverityController();

        switch (action)
        {
        case GET:
            controller.getSeverityLevel();
            break;
        case SET:
            controller.setSeverityLevel(severity);
            break;
        }
        
        System.exit(0);
    }
    
    static void printErrorMessage(String message)
    {
        System.err.println("\nError occured: " + message + "\n");
        System.exit(1);
    }
    
    public SeverityController()
    {
        // Connects with the default DispatcherClient constructor, so the port comes from the
        // management_port property or from the GRC port plus one.
        initMbean();
    }
    
    private void initMbean()
    {
        try
        {
            DispatcherClient client = new DispatcherClient();
            mbean = client.getSimpleSeverityFilterProxy();
        }
        catch (EventManagementException ex)
        {
            Logger.getLogger(SeverityController.class.getName()).log(Level.SEVERE, null, ex);
            printErrorMessage(ex.getMessage());
        }
    }

    public void getSeverityLevel()
    {
        // The server already returns lowercase; the value is uppercased here only for display.
        System.out.println("Alarm severity level is set to '" + mbean.getSeverity().toUpperCase() + "'");
    }
    
    public void setSeverityLevel(final String severity)
    {
        try
        {
            mbean.setSeverity(severity);
            // Echoes the requested value rather than reading it back from the server. An invalid
            // level throws before this line, and its message is printed instead.
            System.out.println("Alarm severity level is set to '" + severity.toUpperCase() + "'");
        }
        catch (Exception ex)
        {
            printErrorMessage(ex.getMessage());
        }
    }
    
}
