/*
 * Central wiring point for the property module, with two roles. Its static methods prepare outside
 * infrastructure: they add the module's annotated entity classes to a Hibernate Configuration,
 * register three helpers with a VCHelperRegistry and install standard factories in three factory
 * registries. One shared instance also holds four collaborators (event sender, repository, session
 * lookup and sheet lookup), which startup code sets and the rest of the module reads back. The
 * static methods never touch that instance state.
 */
package com.torrotix.air.property;

import com.torrotix.air.property.prop_def.PropDef;
import com.torrotix.air.property.prop_def.PropDefAllowedValue;
import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.property.prop_sheet.PropSheetFactoryImpl;
import com.torrotix.air.property.prop_sheet.PropSheetFactoryRegistry;
import com.torrotix.air.property.prop_sheet.PropSheetHandle;
import com.torrotix.air.property.prop_sheet.PropSheetLookup;
import com.torrotix.air.property.prop_sheet.PropSheetVCHelper;
import com.torrotix.air.property.prop_sheet_def.PropSheetDef;
import com.torrotix.air.property.prop_sheet_def.PropSheetDefFactoryImpl;
import com.torrotix.air.property.prop_sheet_def.PropSheetDefFactoryRegistry;
import com.torrotix.air.property.prop_sheet_def.PropSheetDefVCHelper;
import com.torrotix.air.property.prop_sheet_group.PropSheetGroup;
import com.torrotix.air.property.prop_sheet_group.PropSheetGroupFactoryImpl;
import com.torrotix.air.property.prop_sheet_group.PropSheetGroupFactoryRegistry;
import com.torrotix.air.property.prop_sheet_group.PropSheetGroupVCHelper;
import com.torrotix.air.property.prop_value.PropValue;
import com.torrotix.air.services.event.EventSender;
import com.torrotix.air.vc.Repository;
import com.torrotix.air.vc.VCHelperRegistry;
import com.torrotix.persistence.hibernate.SessionLookup;

import org.hibernate.cfg.Configuration;

public class PropertyConfiguration 
{
    /**
     * Created eagerly when the class loads, so getInstance never returns null and every caller
     * sees the same object.
     */
    private static PropertyConfiguration instance = new PropertyConfiguration();

    /**
     * The four collaborator fields start as null and stay null until the matching setter runs, so
     * setup must call the setters before any consumer reads them.
     */
    private EventSender eventSender;
    private Repository repository;
    private SessionLookup sessionLookup;
    private PropSheetLookup propSheetLookup;
    
    public static PropertyConfiguration getInstance() {
        return instance;
    }

    /**
     * Registers the seven mapped entity classes; this must be applied before a session factory is
     * built from this Configuration for them to be mapped.
     */
    public static void configurePersistentClasses(org.hibernate.cfg.Configuration hibernateConfig) {
        hibernateConfig.addAnnotatedClass(PropDef.class);
        hibernateConfig.addAnnotatedClass(PropDefAllowedValue.class);
        hibernateConfig.addAnnotatedClass(PropSheet.class);
        hibernateConfig.addAnnotatedClass(PropSheetDef.class);
        hibernateConfig.addAnnotatedClass(PropSheetGroup.class);
        hibernateConfig.addAnnotatedClass(PropSheetHandle.class);
        hibernateConfig.addAnnotatedClass(PropValue.class);
    }
    
    /**
     * Creates a new helper for sheets, sheet definitions and sheet groups on each call.
     */
    public static void configureVCHelperRegistry(VCHelperRegistry registry) {
        registry.registerHelper(new PropSheetVCHelper());
        registry.registerHelper(new PropSheetDefVCHelper());
        registry.registerHelper(new PropSheetGroupVCHelper());
    }

    /**
     * Gives each of the three singleton factory registries a fresh standard implementation through
     * setFactory.
     */
    public static void configureStandardFactories() {
        PropSheetFactoryRegistry.getInstance().setFactory(new PropSheetFactoryImpl());
        PropSheetDefFactoryRegistry.getInstance().setFactory(new PropSheetDefFactoryImpl());
        PropSheetGroupFactoryRegistry.getInstance().setFactory(new PropSheetGroupFactoryImpl());
    }

    /**
     * Private, so the static field holds the only instance.
     */
    private PropertyConfiguration() {
    }

    public Repository getRepository() {
        return repository;
    }

    public void setRepository(Repository repository) {
        this.repository = repository;
    }

    public SessionLookup getSessionLookup() {
        return sessionLookup;
    }

    public void setSessionLookup(SessionLookup sessionLookup) {
        this.sessionLookup = sessionLookup;
    }
    
    public EventSender getEventSender() {
        return eventSender;
    }

    public void setEventSender(EventSender eventSender) {
        this.eventSender = eventSender;
    }
    
    /**
     * Plain field read with no default or null check, like the other getters.
     */
    public PropSheetLookup getPropSheetLookup() {
        return propSheetLookup;
    }
    
    public void setPropSheetLookup(PropSheetLookup propSheetLookup) {
        this.propSheetLookup = propSheetLookup;
    }
}
