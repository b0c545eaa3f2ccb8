package kpn.soft.dev.kpntunnel.cores;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;
import org.junit.Test;

public class RouteTableTest {
    @Test
    public void excludedRangesAreCutOutAndTheMoreSpecificEntryWins() {
        RouteTable table = new RouteTable();
        table.add(new CidrRoute("0.0.0.0", 0), true);
        table.add(new CidrRoute("10.0.0.0", 8), false);
        table.add(new CidrRoute("10.1.2.3", 16), true);
        table.add(new CidrRoute("10.1.0.0", 16), true);
        table.add(new CidrRoute("10.1.128.0", 17), false);
        List<String> routes = new ArrayList<>();
        for (Object entry : table.getRoutes())
            routes.add(((RouteEntry) entry).getAddress() + "/" + ((RouteEntry) entry).prefixLength);
        assertEquals("[0.0.0.0/5, 8.0.0.0/7, 10.1.0.0/17, 11.0.0.0/8, 12.0.0.0/6, 16.0.0.0/4, 32.0.0.0/3, 64.0.0.0/2, 128.0.0.0/1]", routes.toString());
    }
}
