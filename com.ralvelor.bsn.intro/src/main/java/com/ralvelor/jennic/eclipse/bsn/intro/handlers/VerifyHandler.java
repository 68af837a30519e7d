/*
 * Handles the command by scheduling a VerifyJob marked as user-initiated, returning null at once
 * without waiting for the job.
 */
package com.ralvelor.jennic.eclipse.bsn.intro.handlers;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;

public class VerifyHandler extends AbstractHandler
{
    public Object execute(ExecutionEvent event) throws ExecutionException
    {
        VerifyJob job = new VerifyJob();
        job.setUser(true);
        job.schedule();
        
        return null;
    }
}
