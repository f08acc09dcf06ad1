// Stand-in for CDT's indexer: its jobs belong to it as their family; shutdown cancels them.
package org.eclipse.cdt.internal.core.pdom;

import org.eclipse.cdt.core.index.IIndexManager;
import org.eclipse.core.runtime.jobs.Job;

public class PDOMManager implements IIndexManager {

    public void shutdown() {
        Job.getJobManager().cancel(this);
    }
}
