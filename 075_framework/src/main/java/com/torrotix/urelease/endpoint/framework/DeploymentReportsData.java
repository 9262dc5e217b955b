/*
 * Seeds the release server with sample teams, applications, lifecycles, releases, scheduled
 * deployments and a blackout event through the REST clients, and clearData removes them again.
 * createData runs in a fixed order: a five-phase lifecycle, one team and one application per name,
 * two releases per team, three multi-team applications, a major lifecycle based on the sample one,
 * three major releases and then the blackout. Static fields carry state between these steps.
 * createReleaseAndDeployment reads sampleLifecycle and majorLifecycle, so each must be set before
 * the releases that use it are created.
 */
package com.torrotix.urelease.endpoint.framework;

import com.google.common.collect.Lists;
import com.ibm.icu.util.Calendar;
import com.torrotix.release.rest.framework.Clients;
import com.torrotix.release.rest.models.Application;
import com.torrotix.release.rest.models.Release;
import com.torrotix.release.rest.models.Role;
import com.torrotix.release.rest.models.Team;
import com.torrotix.release.rest.models.User;
import com.torrotix.release.rest.models.internal.EventType;
import com.torrotix.release.rest.models.internal.InternalClients;
import com.torrotix.release.rest.models.internal.Lifecycle;
import com.torrotix.release.rest.models.internal.Phase;
import com.torrotix.release.rest.models.internal.PhaseModel;
import com.torrotix.release.rest.models.internal.ReleaseEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

public class DeploymentReportsData {

    /**
     * Twelve names, one team and one application each; createData indexes the resulting lists up
     * to position 11, so its subList calls expect exactly this many names.
     */
    static String[] teamNames = { //
            "ABI", //
            "APP DEV", //
            "CIS", //
            "CIT", //
            "CSM", //
            "DCSG", //
            "DFS", //
            "FED", //
            "INFMGMT", //
            "Infrastructure", //
            "OCS & RND", //
            "SVC", //
            };

    /**
     * createData replaces this with the list returned by the batch post, and pairs it with apps by
     * index.
     */
    static List<Team> teams = new ArrayList<Team>();

    /**
     * Unlike teams and apps, createData never resets this list, so every call appends to what
     * earlier calls added.
     */
    static List<Release> releases = new ArrayList<Release>();

    static List<Application> apps = new ArrayList<Application>();

    /**
     * Stays null until createData has created the per-team releases, so only the three major
     * releases use it.
     */
    static Lifecycle majorLifecycle;

    /**
     * Set by createSampleLifecycle; it is used for every non-major release and as the parent of
     * majorLifecycle.
     */
    static Lifecycle sampleLifecycle;

    static Application app;

    static Application app2;

    static Application app3;

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms; the l suffixes keep the multiplication in long
     * arithmetic.
     */
    static final long DAY = 24l * 60l * 60l * 1000l;

    static final long FOUR_HOURS = 4l * 60l * 60l * 1000l;

    /**
     * randDays adds min to nextInt(max), which returns 0 to 29, giving 1 to 30 days.
     */
    static final int min = 1;

    static final int max = 30;

    public static void createSampleLifecycle() {
        sampleLifecycle = InternalClients.lifecycle().name("Sample Lifecycle").save();
        // indexOrder sets the phase order DEV, CERT, QA, PT, PROD, and createReleaseAndDeployment
        // finds the phase named PROD by that name.
        PhaseModel dev = InternalClients.phaseModel().name("DEV").indexOrder(0).lifecycleModel(sampleLifecycle).save();
        PhaseModel cert = InternalClients.phaseModel().name("CERT").indexOrder(1).lifecycleModel(sampleLifecycle).save();
        PhaseModel qa = InternalClients.phaseModel().name("QA").indexOrder(2).lifecycleModel(sampleLifecycle).save();
        PhaseModel pt = InternalClients.phaseModel().name("PT").indexOrder(3).lifecycleModel(sampleLifecycle).save();
        PhaseModel prod = InternalClients.phaseModel().name("PROD").indexOrder(4).lifecycleModel(sampleLifecycle).save();
    }

    public static void createData(long startMonth) {
        // Returns early, creating nothing, if a lifecycle named "Sample Major Release" already
        // exists from an earlier run.
        Lifecycle[] existingLifecycles = InternalClients.lifecycle().getAll();
        for (Lifecycle lc : existingLifecycles) {
            if (lc.name.equals("Sample Major Release")) {
                System.out.println("Sample data already exists -- aborting!");
                return;
            }
        }

        createSampleLifecycle();

        teams = new ArrayList<Team>();
        for (String teamName : teamNames) {
            Team team = Clients.team().name(teamName).addUsersToRole(Role.ADMIN, new User[] { User.ADMIN });
            teams.add(team);
        }
        // Teams are built locally and posted in one batch; the returned saved teams replace the
        // local ones for the later steps.
        teams = Arrays.asList(Clients.team().post(teams));

        apps = new ArrayList<Application>();
        for (Team team : teams) {
            Application app = Clients.application().name("Sample App for " + team.name).teams(team);
            apps.add(app);
        }
        apps = Arrays.asList(Clients.application().post(apps));

        // create releases and scheduled deployments
        for (int i = 0; i < teamNames.length; i++) {
            Team team = teams.get(i);
            Application app = apps.get(i);
            createReleaseAndDeployment(team, app, "Sample", false, startMonth);
            createReleaseAndDeployment(team, app, "Sample Another", false, startMonth);
        }

        // Assigns the static field app, because the loop variable of that name is out of scope
        // here. subList(0,4) takes teams 0–3, (4,7) takes 4–6 and (5,12) takes 5–11, so teams 5
        // and 6 belong to both app2 and app3.
        app = Clients.application().name("Sample App for multiple teams 1").teams(teams.subList(0, 4).toArray(new Team[4]));
        app2 = Clients.application().name("Sample App for multiple teams 2").teams(teams.subList(4, 7).toArray(new Team[3]));
        app3 = Clients.application().name("Sample App for multiple teams 3").teams(teams.subList(5, 12).toArray(new Team[7]));
        // A single post saves all three applications; it is called on app but takes the whole
        // array.
        app.post(new Application[] { app, app2, app3 });

        majorLifecycle = InternalClients.lifecycle().name("Sample Major Release").description("Releases with this lifecycle are considered a \"Major Release\"").parentLifecycleModel(sampleLifecycle).save();

        // All three major releases belong to teams.get(9), the tenth name in teamNames.
        createReleaseAndDeployment(teams.get(9), app, "Sample Major", true, startMonth);
        createReleaseAndDeployment(teams.get(9), app2, "Sample Another Majpr", true, startMonth);
        createReleaseAndDeployment(teams.get(9), app3, "Sample Yet Another Major", true, startMonth);

        // create a blackout event a month in the future
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(System.currentTimeMillis());
        // The date moves 30 days ahead and the time is then cleared to midnight, so a run at 15:45
        // gives midnight 30 days later.
        cal.add(Calendar.DAY_OF_MONTH, 30);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        // Start and end are the same instant, midnight of that day.
        Clients.event().name("Sample Blackout").description("Sample deployment blackout event").startDate(cal.getTimeInMillis()).endDate(cal.getTimeInMillis()).type(EventType.BLACKOUT).save();
    }

    static Random rand = new Random();

    protected static long randDays() {
        // Example: nextInt returns 0, giving 1 * DAY = 86,400,000 ms; 29 gives 30 days.
        return (min + rand.nextInt(max)) * DAY;
    }

    /**
     * Saves a release for the team with the major or sample lifecycle, attaches app, reserves
     * PROD_1 for the PROD phase and schedules a four-hour deployment 1–30 days after startMonth.
     * Major releases also get past deployments.
     */
    protected static void createReleaseAndDeployment(Team team, Application app, String namePrefix, boolean major, long startMonth) {
        Release release = //
        Clients.release().name(namePrefix + " Release for " + team.name)//
                .team(team)//
                .lifecycleModel(major ? majorLifecycle : sampleLifecycle)//
                .description(//
                        "Executive summary content..." + //
                                "\n"+ //
                                "\nBusiness Benefits:" + //
                                "\n* Fix production issues" + //
                                "\n* Improve customer satisfaction" + //
                                "\n* Increase revenue" + //
                                "\n"+ // 
                                "\nRegions Impacted: N/A" + //
                                "\n"+ //
                                "\nRelease ID: N/A" //
                            )//
                .save();
        releases.add(release);
        release.addApplication(app);
        Phase prod = null;
        // The last phase named PROD wins. If none matches, prod stays null and reading
        // prod.deploymentPlan below throws NullPointerException.
        for (Phase phase : release.phases) {
            if (phase.name.equals("PROD")) {
                prod = phase;
            }
        }

        Clients.environmentReservation().startDate(946702800000L).endDate(4102462800000L).environment(ReleaseEnvironment.PROD_1).phase(prod).save();
        // Each call draws a new random offset, so releases land on different days after
        // startMonth.
        long scheduledDate = startMonth + randDays();
        InternalClients.scheduledDeployment().release(release).phase(prod).environment(ReleaseEnvironment.PROD_1).deploymentPlan(prod.deploymentPlan).scheduledDate(scheduledDate).endTimeOverride(scheduledDate + FOUR_HOURS).save();

        if (major) {
            // A single past date is shared by the PROD and DEV deployments, so both get the same
            // start and end. The DEV deployment uses its own phase's deploymentPlan.
            scheduledDate = startMonth - randDays();
            // Saves a second PROD deployment 1–30 days before startMonth, using the past date
            // computed above.
            InternalClients.scheduledDeployment().release(release).phase(prod).environment(ReleaseEnvironment.PROD_1).deploymentPlan(prod.deploymentPlan).scheduledDate(scheduledDate).endTimeOverride(scheduledDate + FOUR_HOURS).save();

            // create another set of deployments in the past
            Clients.environmentReservation().startDate(946702800000L).endDate(4102462800000L).environment(ReleaseEnvironment.DEV_1).phase(release.phases[0]).save();
            InternalClients.scheduledDeployment().release(release).phase(release.phases[0]).environment(ReleaseEnvironment.DEV_1).deploymentPlan(release.phases[0].deploymentPlan).scheduledDate(scheduledDate).endTimeOverride(scheduledDate + FOUR_HOURS).save();
        }
    }

    public static void clearData() throws Exception {
        // Deletes releases first, then applications, lifecycles, teams and the blackout event.
        // Releases and applications are matched with the client's like filter on "Sample".
        Clients.release().delete(Clients.release().like("name", "Sample").when().getAll());
        Clients.application().delete(Clients.application().like("name", "Sample").when().getAll());
        for (Lifecycle lc : InternalClients.lifecycle().getAll()) {
            if (lc.name.equals("Sample Major Release") || lc.name.equals("Sample Lifecycle")) {
                lc.delete();
            }
        }
        // Teams are matched by exact name against teamNames, not by prefix.
        List<String> teamNameList = Arrays.asList(teamNames);
        List<Team> teamsToDelete = Lists.newArrayList();
        for (Team team : Clients.team().getAll()) {
            if (teamNameList.contains(team.name)) {
                teamsToDelete.add(team);
            }
        }
        Clients.team().delete(teamsToDelete);
        Clients.event().delete(Clients.event().like("name", "Sample Blackout").when().getAll());
    }

}
