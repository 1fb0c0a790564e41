/*
 * Base class for the integration tests, playing the platform's part. Before each test it clears
 * the in-memory store and the captured messages, sets a request context and rebuilds the er
 * database from the schema script. Tests then use the static helpers: create objects, save them,
 * read them back, list an entity, and record push links between bills.
 */
package kd.fi.er.mservice;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;

/**
 * Plays the platform's part for the tests: an empty store, the schema on a fresh database and a
 * request context before each test.
 */
public abstract class PlatformTestBase {
    /**
     * Shared with subclasses that run SQL directly, such as inserting config rows.
     */
    protected static final DBRoute ER = DBRoute.of("er");

    @BeforeEach
    void resetPlatform() {
        DataStore.clear();
        // The message list is static, so without clearing it messages from an earlier test would
        // count in afterOperate's assertions.
        MessageCenterServiceHelper.getSentMessages().clear();
        // The trace id and username set here are what the write-back log rows carry, and the tests
        // assert both.
        RequestContext.set(new RequestContext("trace-1", "tester"));
        // Dropping everything before running the script gives each test an empty schema, so rows
        // from one test cannot leak into the next.
        DB.execute(ER, "DROP ALL OBJECTS");
        DB.execute(ER, "RUNSCRIPT FROM 'classpath:/db/er_schema.sql'");
    }

    protected static DynamicObject newObj(String entity) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
    }

    protected static DynamicObject save(DynamicObject obj) {
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return obj;
    }

    protected static DynamicObject reload(DynamicObject obj) {
        return BusinessDataServiceHelper.loadSingle(obj.getPkValue(), obj.getDynamicObjectType().getName(), "id");
    }

    protected static List<DynamicObject> all(String entity) {
        // An empty filter array selects every row of the entity.
        return Arrays.asList(BusinessDataServiceHelper.load(entity, "id", new QFilter[0]));
    }

    /**
     * Records that the target bill (row) was pushed from the source bill (row), as the platform does.
     */
    protected static void link(String sourceEntity, Object sourceId, Object sourceEntryId, String targetEntity, Object targetId, Object targetEntryId) {
        // The service finds source bills through these link rows, so a cashier bill without one
        // has no source to write back.
        DynamicObject link = newObj("botp_link");
        link.set("sentity", sourceEntity);
        link.set("sbillid", sourceId);
        link.set("sentryid", sourceEntryId);
        link.set("tentity", targetEntity);
        link.set("tbillid", targetId);
        link.set("tentryid", targetEntryId);
        save(link);
    }
}
