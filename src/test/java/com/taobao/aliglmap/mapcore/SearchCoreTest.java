/*
 * Loads POI graphs into the static SearchCore and checks substring search, lookup by code and
 * nearest-POI queries, then that loading a shape graph replaces the JSON graph and destory()
 * empties it. tearDown calls destory() so no graph carries over into other tests.
 */
package com.taobao.aliglmap.mapcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SearchCoreTest {

    @After
    public void tearDown() {
        SearchCore.destory();
    }

    private static List<String> names(List<POIInfo> pois) {
        List<String> names = new ArrayList<>();
        for (POIInfo p : pois) {
            names.add(p.name);
        }
        return names;
    }

    @Test
    public void searchKeysAndNearestOverTheLoadedGraph() {
        // Before any graph is loaded the nearest query gives null.
        assertNull(SearchCore.getPoint2NearestPOI(new GraphPoint(0, 0)));
        SearchCore.initJsonGraph("{\"floor\":1,\"pois\":["
                + "{\"name\":\"北门\",\"code\":\"0101\",\"x\":0,\"y\":0},"
                + "{\"name\":\"南门 Gate\",\"code\":\"0102\",\"x\":10.5,\"y\":10},"
                + "{\"name\":\"Cafe\",\"code\":\"0101\",\"x\":-4,\"y\":3}]}");

        // Matches follow graph order; Cafe lacks the searched character and is left out.
        assertEquals(Arrays.asList("北门", "南门 Gate"), names(SearchCore.mapSearch("门")));
        List<POIInfo> keys = SearchCore.getMapPOIKeys("0101");
        assertEquals(Arrays.asList("北门", "Cafe"), names(keys));
        assertEquals(-4, keys.get(1).x, 0);
        // Squared distances from (9, 9): 南门 Gate at (10.5, 10) is 2.25 + 1 = 3.25 against 162 for
        // 北门; from (-3, 2): Cafe at (-4, 3) is 2 against 13 for 北门.
        assertEquals("南门 Gate", SearchCore.getPoint2NearestPOI(new GraphPoint(9, 9)));
        assertEquals("Cafe", SearchCore.getPoint2NearestPOI(new GraphPoint(-3, 2)));

        ArrayList<String> shapes = new ArrayList<>();
        shapes.add("{\"name\":\"Lift\",\"code\":\"0201\",\"x\":5,\"y\":5}");
        // The shape graph replaces the JSON one: no earlier POI matches any more, and Lift is
        // nearest even at the origin where 北门 stood.
        SearchCore.initShapeGraph(shapes);
        assertEquals(0, SearchCore.mapSearch("门").size());
        assertEquals("Lift", SearchCore.getPoint2NearestPOI(new GraphPoint(0, 0)));

        SearchCore.destory();
        assertNull(SearchCore.getPoint2NearestPOI(new GraphPoint(0, 0)));
    }
}
