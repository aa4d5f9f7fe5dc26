package gr.selvoro.citrongo.enterprise.client.basic.groups;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import gr.selvoro.testfra.ModulesTestSupport;

@RunWith(RobolectricTestRunner.class)
public class GroupsModuleTest {

    @Test
    public void openPageShowsTheGroupList() {
        Intent started = ModulesTestSupport.openPage(ModulesTestSupport.serverWithoutModules(), "pgShowGroups_4545_");
        assertEquals(GroupListActivity.class.getName(), started.getComponent().getClassName());
        GroupListActivity list = Robolectric.buildActivity(GroupListActivity.class, started).setup().get();
        ShadowLooper.idleMainLooper();
        assertNotNull(list.findViewById(R.id.groupListSearchBox));
    }
}
