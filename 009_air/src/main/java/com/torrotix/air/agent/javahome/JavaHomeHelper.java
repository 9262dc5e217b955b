/*
 * Coordinates three views of the agent's Java homes: the active home and the configured home held
 * by javaHomeConfig, and the members of a managed homes directory. Read paths map each config home
 * onto its canonical directory member, merged with the active home where they match. This lets the
 * list and the config info show one object for one home. Writes go through setting the configured
 * home, adding a member from a package file, and deleting members. Deletion synchronizes on the
 * config lock across both its in-use check and the deletes. The lock field is only stored and
 * handed out by getLock; this class never acquires it.
 */
package com.torrotix.air.agent.javahome;

import com.torrotix.air.devilfish.agentcomm.proto.ws.a2s.AgentJavaInfo;
import com.torrotix.commons.util.StringUtil;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ListIterator;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.locks.Lock;

import org.apache.log4j.Logger;

public class JavaHomeHelper {
    private static final Logger log = Logger.getLogger(JavaHomeHelper.class);

    private final JavaPackageFactory javaPackageFactory;
    private final JavaHomesDirectory javaHomesDirectory;
    private final JavaHomeConfig javaHomeConfig;
    private final JavaHomeFactory javaHomeFactory;
    private final Lock lock;

    public JavaHomeHelper(JavaPackageFactory javaPackageFactory,
                          JavaHomesDirectory javaHomesDirectory,
                          JavaHomeConfig javaHomeConfig,
                          JavaHomeFactory javaHomeFactory,
                          Lock lock) {
        this.javaPackageFactory =
                Objects.requireNonNull(javaPackageFactory, "javaPackageFactory");
        this.javaHomesDirectory =
                Objects.requireNonNull(javaHomesDirectory, "javaHomesDirectory");
        this.javaHomeConfig =
                Objects.requireNonNull(javaHomeConfig, "javaHomeConfig");
        this.javaHomeFactory =
                Objects.requireNonNull(javaHomeFactory, "javaHomeFactory");
        this.lock = Objects.requireNonNull(lock, "lock");
    }

    /**
     * Leaves every field null and ignores dummy, so only a subclass that overrides every method it
     * calls can use this instance.
     */
    protected JavaHomeHelper(int dummy) {
        this.javaPackageFactory = null;
        this.javaHomesDirectory = null;
        this.javaHomeConfig = null;
        this.javaHomeFactory = null;
        this.lock = null;
    }

    public JavaHomeConfigInfo getJavaHomeConfigInfo() {
        // Neither part throws; lookup errors are logged and fall back to the raw config homes or
        // an empty configured value.
        return new JavaHomeConfigInfo(getActiveJavaInfo(),
                                      getConfiguredJavaInfo());
    }

    protected AgentJavaInfo getActiveJavaInfo() {
        return getActiveJavaHome().toAgentJavaInfo();
    }

    protected Optional<AgentJavaInfo> getConfiguredJavaInfo() {
        return getConfiguredJavaHome()
                .map(JavaHome::toAgentJavaInfo);
    }

    /**
     * An absolute path is resolved directly from disk, while a relative one is treated as the name
     * of a directory member. For example, "jdk17" is looked up among the members, and "a/b" is
     * looked up by that whole string.
     */
    public JavaHome setConfiguredJavaHome(Path javaHome) 
    throws IOException {
        Path javaHomeName = javaHome.getFileName();

        // A root path such as "/" has a null file name and the empty path has an empty one; both
        // are rejected before any lookup.
        if ((javaHomeName == null) || javaHomeName.toString().isEmpty()) {
            throw new BadJavaHomeException(
                    String.format(
                            "java home path has no name: path=[%s]",
                            javaHome));
        }

        JavaHome newJavaHome = null;
        if (javaHome.isAbsolute()) {
            // Normalizing first drops "." and ".." segments, so /opt/./x/../jdk becomes /opt/jdk.
            newJavaHome = javaHomeFactory.createWithShallowSearch(
                    javaHome.normalize());
        }
        else {
            // Look up java home
            newJavaHome = javaHomesDirectory
                    .getMemberByName(javaHome.toString())
                    .orElseThrow(() -> new BadJavaHomeException(
                                String.format(
                                        "java home not found: name=[%s]",
                                        javaHome)));
        }

        // The home is only stored after it has been resolved; any failure above throws and leaves
        // the config unchanged.
        javaHomeConfig.setConfigured(newJavaHome);

        return newJavaHome;
    }

    public JavaHomeList getJavaHomeList()
    throws IOException {
        List<JavaHome> members = javaHomesDirectory.getMembers();
        Optional<JavaHome> activeMember = getActiveJavaHomeDirectoryMember();
        Optional<JavaHome> configuredMember =
                getConfiguredJavaHomeDirectoryMember();
        // The active entry is replaced in place, so getMembers must return a list that supports
        // set.
        replaceActiveMember(members, activeMember);

        return new JavaHomeList(
                javaHomesDirectory.getLocation(),
                Collections.unmodifiableList(members),
                activeMember,
                configuredMember);
    }

    public JavaHome addJavaHomeListMember(
            Path packageFile)
    throws IOException {
        JavaPackage javaPackage = javaPackageFactory.create(packageFile);

        return javaHomesDirectory.addMember(javaPackage);
    }

    public void deleteJavaHomeListMembers(List<String> memberNames)
    throws IOException {
        // Every name is checked before any deletion starts. A list such as [a, active] throws on
        // the active member, and a is left untouched.
        synchronized (javaHomeConfig.getConfigLock()) {
            // Check whether any of the members given are in use.
            JavaHome activeMember =
                    getActiveJavaHomeDirectoryMember().orElse(null);
            JavaHome configuredMember =
                    getConfiguredJavaHomeDirectoryMember().orElse(null);
            List<JavaHome> membersToDelete = new ArrayList<>();

            for (String name : memberNames) {
                Optional<JavaHome> optionalMember =
                        javaHomesDirectory.getMemberByName(name);

                if (optionalMember.isPresent()) {
                    JavaHome member = optionalMember.get();

                    if (isSame(activeMember, member) ||
                            isSame(configuredMember, member)) {
                        throw new JavaHomeInUseException(
                                String.format("member in use: name=[%s]", name));
                    }
                    membersToDelete.add(member);
                }
                else {
                    // An unknown name is skipped with a log line rather than an error, and it is
                    // escaped before logging.
                    log.info(
                            String.format(
                                    "Skipping deletion of unrecognized member:"
                                    + " name={%s}",
                                    StringUtil.escapeJava(name)));
                }
            }

            // If one delete throws partway through, the members already deleted earlier in this
            // loop stay deleted.
            for (JavaHome member : membersToDelete) {
                javaHomesDirectory.deleteMember(member);
            }
        }
    }

    public void deleteJavaHomeListMember(String memberName)
    throws IOException {
        deleteJavaHomeListMembers(Collections.singletonList(memberName));
    }

    public Lock getLock() {
        return lock;
    }

    protected boolean isSame(JavaHome left, JavaHome right)
    throws IOException {
        return javaHomeFactory.isSame(left, right);
    }

    private Optional<JavaHome> getActiveJavaHomeDirectoryMember()
    throws IOException {
        return getCanonicalActiveMember(javaHomeConfig.getActive());
    }

    private Optional<JavaHome> getConfiguredJavaHomeDirectoryMember()
    throws IOException {
        return getCanonicalConfiguredMember(javaHomeConfig.getConfigured());
    }

    /**
     * The result is empty when the active home is not a directory member. Otherwise the member is
     * merged with the active home.
     */
    private Optional<JavaHome> getCanonicalActiveMember(JavaHome member)
    throws IOException {
        return javaHomesDirectory
                .getCanonicalMember(member)
                .map(canonicalMember -> javaHomeFactory.merge(canonicalMember, member));
    }

    /**
     * Empty input stays empty, and a configured home outside the directory also becomes empty.
     * When the configured member is the same home as the active member, the merged active member
     * is returned instead, so both views share one object.
     */
    private Optional<JavaHome> getCanonicalConfiguredMember(
            Optional<JavaHome> config)
    throws IOException {
        if (config.isPresent()) {
            config = javaHomesDirectory.getCanonicalMember(config.get());

            if (config.isPresent()) {
                Optional<JavaHome> activeMember =
                        getActiveJavaHomeDirectoryMember();

                if (activeMember.isPresent() &&
                        isSame(activeMember.get(), config.get())) {
                    return activeMember;
                }
            }
        }

        return config;
    }

    /**
     * Only the first member whose name equals the active home's name is replaced. The list is
     * unchanged when there is no active home or no member has that name.
     */
    private void replaceActiveMember(
            List<JavaHome> members, Optional<JavaHome> activeMember) {
        if (activeMember.isPresent()) {
            JavaHome active = activeMember.get();
            String activeName = active.getName();

            for (ListIterator<JavaHome> i = members.listIterator(); i.hasNext();
                    ) {
                JavaHome member = i.next();

                if (member.getName().equals(activeName)) {
                    i.set(active);
                    break;
                }
            }
        }
    }

    /**
     * Falls back to the raw active home when it is not a member or the lookup throws; the active
     * home is assumed non-null.
     */
    private JavaHome getActiveJavaHome() {
        JavaHome active = javaHomeConfig.getActive();

        try {
            return getCanonicalActiveMember(active).orElse(active);
        }
        catch (IOException e) {
            log.error(
                    String.format(
                            "Error getting canonical java home for active JVM:"
                            + " javahomes=%s active=%s",
                            javaHomesDirectory.getLocation(),
                            active.getLocation()),
                    e);

            // Fall back to the active JavaHome given from javaHomeConfig.
            return active;
        }
    }

    /**
     * Tries the canonical directory member first, then the active home if it is the same home, and
     * last the raw configured home. An IOException from the member lookup or the sameness check
     * yields empty.
     */
    private Optional<JavaHome> getConfiguredJavaHome() {
        try {
            Optional<JavaHome> configured = javaHomeConfig.getConfigured();

            if (configured.isPresent()) {
                Optional<JavaHome> canonical =
                        getCanonicalConfiguredMember(configured);

                if (canonical.isPresent()) {
                    return canonical;
                }

                JavaHome active = getActiveJavaHome();
                JavaHome config = configured.get();

                if (isSame(active, config)) {
                    return Optional.of(active);
                }

                // Fall back to the configured JavaHome given from
                // javaHomeConfig.
                return Optional.of(config);
            }
        }
        catch (IOException e) {
            log.error("Error getting configured java home", e);
        }

        return Optional.empty();
    }
}
