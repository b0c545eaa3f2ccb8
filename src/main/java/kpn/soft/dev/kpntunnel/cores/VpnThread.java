/*
 * Builds the Android VPN interface and then runs tun2socks on it, inside a thread tied to a
 * Tun2SocksService. The thread resolves the server address and fills a route table with a default
 * route, marking the server and private ranges false. It adds DNS servers and their routes, drops
 * multicast entries and establishes the interface. The interface is stored in the service's
 * vpnInterface field, and status 5 is raised before tun2socks starts.
 */
package kpn.soft.dev.kpntunnel.cores;

import android.net.VpnService;

import kpn.soft.dev.kpntunnel.App;
import kpn.soft.dev.kpntunnel.natives.Tun2Socks;
import kpn.soft.dev.kpntunnel.util.AppUtils;
import kpn.soft.dev.kpntunnel.util.Logger;

class VpnThread extends Thread
{
	final Tun2SocksService service;

	VpnThread(Tun2SocksService vpnService)
	{
		service = vpnService;
	}

	@Override
	public void run()
	{
		try
		{
			TunAddress tunAddress = new TunAddress();
			RouteTable routeTable = new RouteTable();

			String serverIp = ServerIpResolver.resolve();
			// Without a resolved server address, nothing is built and the thread just ends.
			if (serverIp != null)
			{
				String tunLocalIP = tunAddress.getLocalIp();
				String tunVirtualGateway = tunAddress.getGateway();
				int tunPrefix = tunAddress.getPrefixLength();
		
				VpnService.Builder builder = service.new Builder();
				builder.setSession("BRAND VPN");
				// Matches the MTU passed to Tun2Socks.Start below.
				builder.setMtu(7300);
				builder.addAddress(tunLocalIP, tunPrefix);
				
				// Everything starts inside the tunnel. The server's own /32 is marked false next
				// to the private ranges so that traffic to the server stays outside it.
				routeTable.add(new CidrRoute("0.0.0.0", 0), true);

				//exclude all lan address
				routeTable.add(new CidrRoute(serverIp, 32), false);
				routeTable.add(new CidrRoute("10.0.0.0", 8), false);
				routeTable.add(new CidrRoute("192.168.0.0", 16), false);
				routeTable.add(new CidrRoute("172.16.0.0", 12), false);

				if(AppUtils.appFilterSupported)
				{
					service.applyAppFilter(builder);
					if(!App.isCustomDnsEnabled())
						service.addSystemDnsServers(builder);
				}
								
				// use custom DNS
				if (App.isCustomDnsEnabled())
				{
					builder.addDnsServer(App.getPrimaryDns());
					builder.addDnsServer(App.getSecondaryDns());
					
					// Each DNS server also gets its own /32 route marked true.
					routeTable.add(new CidrRoute(App.getPrimaryDns(), 32), true);
					routeTable.add(new CidrRoute(App.getSecondaryDns(), 32), true);
					
					Logger.log("Custom DNS", "Primary DNS : " + App.getPrimaryDns() + "\nSecondary DNS : " + App.getSecondaryDns());
				}
				else if (App.isDnsForwardEnabled())
				{
					builder.addDnsServer("8.8.8.8");
					builder.addDnsServer("8.8.4.4");
					
					routeTable.add(new CidrRoute("8.8.8.8", 32), true);
					routeTable.add(new CidrRoute("8.8.4.4", 32), true);
				}
				
				// skip multicast routes
				RouteEntry multicastAddressFilter = new RouteEntry(new CidrRoute("224.0.0.0", 3), true);
				for (RouteEntry entry : routeTable.getRoutes())
				{
					try
					{
						if (!multicastAddressFilter.contains(entry))
						{
							builder.addRoute(entry.getAddress(), entry.prefixLength);
						}
					}
					catch(Exception e)
					{
						Logger.log("VPN Service", "Get ipv4 address error, " + e.getMessage());
					}
				}

				String socks5 = "127.0.0.1:" + App.getSocksPort();
				String udpgwPort = App.getUdpgwPort();
				String udpgwTransparentDNS = App.isDnsForwardEnabled() ? tunLocalIP + ":8395" : "0.0.0.0:0";

				if (udpgwPort.equals(""))
					udpgwPort = udpgwTransparentDNS;
				else
				{
					Logger.log("UDPGW", "Port : " + udpgwPort);
					udpgwPort = "127.0.0.1:" + udpgwPort;
				}

				builder.setConfigureIntent(AppUtils.getMainPendingIntent(service));
				service.vpnInterface = builder.establish();
				// establish returns null when the app is not prepared for VPN use or the
				// permission was revoked, and then nothing starts.
				if (service.vpnInterface != null)
				{
					Logger.log("Vpn Service", "Tun2Socks started");
					StatusNotifier.notifyStatus(5);
					
					// The stop message is logged when Start returns.
					Tun2Socks.Start(service.vpnInterface, 7300, tunVirtualGateway, "255.255.255.0", socks5, udpgwPort,
							udpgwTransparentDNS, true);

					Logger.log("Vpn Service", "Tun2Socks stoped");
				}
				else
				{
					Logger.log("Vpn Service", "Building vpn interface failed. reboot this device required");
				}
			}
		}
		catch (Exception e)
		{
			Logger.log("Vpn Service", e.getMessage());
		}

		// The thread marks itself interrupted after normal completion or a caught exception.
		interrupt();
	}
}
