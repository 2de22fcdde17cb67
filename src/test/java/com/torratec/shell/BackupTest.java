package com.torratec.shell;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class BackupTest extends AppTest {

    @Test public void bridgeSchedulesAndCancelsDailyJob() {
        launch();
        JobScheduler js = app.getSystemService(JobScheduler.class);
        bridge.bgBackup(true);
        bridge.bgBackup(true);
        List<JobInfo> jobs = js.getAllPendingJobs();
        assertEquals(1, jobs.size());
        assertTrue(jobs.get(0).isPeriodic());
        assertTrue(jobs.get(0).isPersisted());
        bridge.bgBackup(false);
        assertTrue(js.getAllPendingJobs().isEmpty());
    }

    BackupJob run() throws Exception {
        BackupJob job = Robolectric.buildService(BackupJob.class).create().get();
        assertTrue(job.onStartJob(null));
        await(() -> shadowOf(job).getIsJobFinished());
        return job;
    }

    @Test public void jobAsksServerForBackupOnlyWithSession() throws Exception {
        run();
        assertEquals(0, server.backups());
        session(TOKEN);
        run();
        assertEquals(1, server.backups());
    }
}
