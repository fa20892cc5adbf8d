/*
 * Lets two online players swap items and, when BOSEconomy is installed, money. /trade parses a
 * request, checks that both players hold the goods, and writes the request as one line to a text
 * file named after the partner. That file is the only state shared between commands, and its
 * existence marks a pending request. /tradeaccept re-reads the line, re-checks both sides, moves
 * the items and money, then deletes the file; /tradedeny just deletes it. While economy is null,
 * money names are looked up as item names.
 */
package com.me.hutattedonmyarm.Trader;

import cosine.boseconomy.BOSEconomy;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;
import org.mcstats.Metrics;

public class Trader extends JavaPlugin {
    /**
     * Set by loadBOSEconomy during onEnable; every money branch below tests it for null before
     * calling it.
     */
    BOSEconomy economy = null;

    /**
     * Looks the plugin up by name and casts it, leaving the field null when it is not installed.
     */
    public void loadBOSEconomy() {
    	Plugin bosEconomy = getServer().getPluginManager().getPlugin("BOSEconomy");
    	if(bosEconomy == null) {
    		economy = null;
    	} else {
    		economy = (BOSEconomy) bosEconomy;
    	}
    }
    
    public void onEnable(){
    	loadBOSEconomy();
    	if (this.economy == null) {
    		this.getLogger().info("BOSEconomy was not found, disabling economy features");
    	} else {
    		this.getLogger().info("BOSEconomy found, using BOSEconomy");
        }
    	// A failure to start stats submission is only logged, and enabling continues.
    	try {
    	    Metrics metrics = new Metrics(this);
    	    metrics.start();
    	} catch (IOException e) {
    	    this.getLogger().info("Failed to submit stats to Metric");
    	}
    }
    
    public void onDisable() {

    }
    
    /**
     * Dispatches on the command name. Each branch returns true once it has messaged the sender,
     * and returns false only for malformed /trade input, which makes Bukkit show the command's
     * usage text.
     */
    public boolean onCommand(CommandSender sender, Command cmd, String commandLabel, String[] args) {
    	Player player = null;
    	if(sender instanceof Player)
    		player = (Player)sender;
    	if(cmd.getName().equalsIgnoreCase("trade")) {
    		if(player == null) {
    			sender.sendMessage("This command can only be run by a player");
    			return true;
    		} else if(!player.hasPermission("Trader.trade")) {
    			sender.sendMessage("No permission");
    			return true;
    		} else if(args.length % 2 == 0) {
    			return false;
    		} else {
    			// versus is only looked for at even indices from 2 and with only at odd indices
    			// from 5, so each side needs at least one pair.
    			boolean hasVersus = false;
    			boolean hasWith = false;
    			for(int i = 2; i < args.length; i = i+2) {
        			if(args[i].equalsIgnoreCase("versus")) {
        				hasVersus = true;
        			}
        		}
        		for(int i = 5; i < args.length; i = i + 2) {
        			if(args[i].equalsIgnoreCase("with")) {
        				hasWith = true;
        			}
        		}
        		if(hasVersus && hasWith) {
            		// The partner is the last argument, looked up among online players.
            		Player partner = Bukkit.getServer().getPlayer(args[args.length-1]);
            		if(partner == null) {
            			sender.sendMessage("Player " + args[args.length-1] + " could not be found.");
            			return true;
            		} else {
            			// ctr counts the arguments before the first versus: 4 in the example,
            			// giving two pairs with amounts at even indices and items at odd ones.
            			int ctr = 0;
            			int tmpctr;
            			for(int i = 0; i < args.length && !args[i].equalsIgnoreCase("versus"); i++) {
            				ctr++;
            			}
            			String[] tradeItems1 = new String[ctr/2];
            			float[] tradeAmounts1 = new float[ctr/2];
            			int j = 0;
            			int k = 0;
            			for(int i = 0; i < ctr; i++) {
            				if(i % 2 == 0 || i == 0) {
            					try {
            						tradeAmounts1[j] = Float.parseFloat(args[i]);
            					} catch(NumberFormatException e) {
            						return false;
            					}
            					if(!(tradeAmounts1[j] > 0)) {
            						sender.sendMessage("Amount " + args[i] + " must be positive");
            						return true;
            					}
            					j++;
            				} else {
            					tradeItems1[k] = args[i];
            					k++;
            				}
            			}
            			tmpctr = ctr;
            			// Arguments left after the first side, versus, with and the name: 9 - 3 -
            			// 4 = 2, which is one pair.
            			ctr = args.length - 3 - ctr;
            			String[] tradeItems2 = new String[ctr/2];
            			float[] tradeAmounts2 = new float[ctr/2];
            			j = 0;
            			k = 0;
            			// Starts just after versus. With the first side at 4, index 5 holds the
            			// amount 5 and index 6 the item iron, so odd indices are amounts here.
            			for(int i = tmpctr + 1; i < ctr + tmpctr + 1 ; i++) {
            				if(!(i % 2 == 0)) {
            					try {
            						tradeAmounts2[j] = Float.parseFloat(args[i]);
            					} catch(NumberFormatException e) {
            						return false;
            					}
            					if(!(tradeAmounts2[j] > 0)) {
            						sender.sendMessage("Amount " + args[i] + " must be positive");
            						return true;
            					}
            					j++;
            				} else {
            					tradeItems2[k] = args[i];
            					k++;
            				}
            			}
            			PlayerInventory invPlayer = player.getInventory();
            			PlayerInventory invPartner = partner.getInventory();
            			Material mat;
            			// Checks what the requester gives against the requester's own balance or
            			// inventory.
            			for(int i = 0; i < tmpctr/2; i++) {
            				String item = tradeItems1[i];
            				// A numeric id is replaced by its material name for the stored
            				// request. Any exception, including an id with no material, falls back
            				// to name matching on the raw text.
            				try {
						mat = Material.getMaterial(Integer.parseInt(tradeItems1[i]));
						tradeItems1[i] = mat.toString();
            				} catch(Exception e) {
            					mat = Material.matchMaterial(tradeItems1[i]);
            				}
            				if(economy != null && (item.equalsIgnoreCase(economy.getMoneyName()) || item.equalsIgnoreCase(economy.getMoneyNamePlural()))) {
            					if(this.economy == null) {
            						sender.sendMessage("BOSEconomy not found, economy features are disabled"); 
            						return true;
            					}
            					if(this.economy.getPlayerMoneyDouble(player.getName()) < tradeAmounts1[i]) {
            						sender.sendMessage("You don't have enough money");
            						return true; 
            					}
            				} else if(mat == null) {
            					sender.sendMessage("Item " + tradeItems1[i] + " not found");
        						return true;
            				} else if(!invPlayer.contains(mat.getId(), Math.round(tradeAmounts1[i]))) {
            					sender.sendMessage("You don't have enough " + mat.toString());
            					return true;
            				}
        				}
            			// Checks what the requester wants against the partner. A shortfall is
            			// reported to the sender as a denial.
            			for(int i = 0; i < ctr/2; i++) {
            				String item = tradeItems2[i];
            				try {
						mat = Material.getMaterial(Integer.parseInt(tradeItems2[i]));
						tradeItems2[i] = mat.toString();
            				} catch(Exception e) {
            					mat = Material.matchMaterial(tradeItems2[i]);
            				}
            				if(economy != null && (item.equalsIgnoreCase(economy.getMoneyName()) || item.equalsIgnoreCase(economy.getMoneyNamePlural()))) {
            					if(this.economy == null) {
            						sender.sendMessage("BOSEconomy not found, economy features are disabled"); 
            						return true;
            					}
            					if(this.economy.getPlayerMoneyDouble(partner.getName()) < tradeAmounts2[i])  {
            						sender.sendMessage(partner.getName() + " denied your request");
        							return true;
            					}
            				} else if(mat == null && (economy == null || (!item.equalsIgnoreCase(economy.getMoneyName()) && !item.equalsIgnoreCase(economy.getMoneyNamePlural())))) {
            					sender.sendMessage("Item " + tradeItems2[i] + " not found");
        							return true;
            				} else if(!invPartner.contains(mat.getId(), Math.round(tradeAmounts2[i]))) {
            						sender.sendMessage(partner.getName() + " denied your request");
            						return true;
            				}
            			}
            			// giveText and haveText only feed the message shown to the partner.
            			String giveText = "";
            			for(int i = 0; i < tmpctr/2; i++) {
            				giveText += tradeAmounts1[i] + " " + tradeItems1[i] + " ";
            			}
            			String haveText = "";
            			for(int i = 0; i < ctr/2; i++) {
            				haveText += tradeAmounts2[i] + " " + tradeItems2[i] + " ";
            			}
            			// Stored line is the requester name, the offered pairs, versus, then the
            			// wanted pairs, e.g. "Alice 2.0 diamond 3.0 gold versus 5.0 iron " with a
            			// trailing space; floats print with a decimal point.
            			String request = player.getName() + " ";
       					for(int i = 0; i < tradeAmounts1.length; i++) {
       						request += tradeAmounts1[i] + " " + tradeItems1[i] + " ";
       					}
       					request += "versus ";
       					for(int i = 0; i < tradeAmounts2.length; i++) {
       						request += tradeAmounts2[i] + " " + tradeItems2[i] + " ";
       					}
       					try {
       						// The file is resolved against the server's working directory. While
       						// it exists, a second request to the same partner is refused.
       						File f = new File(partner.getName() + ".txt");
       						if(!f.exists()) {
    	   						FileWriter outFile = new FileWriter(f);
    	   	        			PrintWriter out = new PrintWriter(outFile);
    	   	        			out.println(request);
    	   	        			out.close();
    	   	        			
    	   	        			partner.sendMessage(player.getName() + " wants to trade with you.");
    	   	        			partner.sendMessage("They want to trade " + giveText + "versus " + haveText);
    	   	        			partner.sendMessage("To accept the trade type /tradeaccept otherwise type /tradedeny");
    	   	        			sender.sendMessage("Your traderequest has been sent to " + partner.getName());  
    	   	        			return true;
       						} else {
       							sender.sendMessage(partner.getName() + " already has a pending request");
       							return true;
       						}
       					} catch(IOException e) {
       						e.printStackTrace();
       						return true;
       					}
            		}
            	} else {
            		return false;
            	}
    		}	
    	} else if(cmd.getName().equalsIgnoreCase("tradeaccept")) {
    		if(player == null) {
    			sender.sendMessage("This command can only be run by a player");
    			return true;
    		} else {
    			// The accepter owns the file named after them; partner below is the requester
    			// named by the first token.
    			File f = new File(player.getName() + ".txt");
    			if(!f.exists()) {
    				sender.sendMessage("No pending requests");
    				return true;
    			}
    			FileInputStream fis = null;
    			try {
    				fis = new FileInputStream(f);
    				DataInputStream dis = new DataInputStream(fis);
    				BufferedReader br = new BufferedReader(new InputStreamReader(dis));
					
					String text = br.readLine();
					// split drops the trailing empty token left by the final space.
					String[] tokens = text.split(" ");
					Player partner = Bukkit.getServer().getPlayer(tokens[0]);
					if(partner == null) {
						sender.sendMessage(tokens[0] + " must be online!");  
						br.close();
						return true;
					} else {
						sender.sendMessage("You accepted to trade with " + tokens[0]);
						partner.sendMessage(player.getName() + " accepted your request");
						int ctr1 = 0;
   						int ctr2 = 0;
   						// ctr1 counts tokens between the name and versus. For the example line it
   						// is 4, with amounts at odd token indices.
   						for(int i = 1; i < tokens.length && !tokens[i].equalsIgnoreCase("versus");i++) {
   							ctr1++; 
   						}
   						String[] tradeItems1 = new String[ctr1/2];
   						float[] tradeAmounts1 = new float[ctr1/2];
   						int j = 0;
   						int k = 0;
   						for(int i = 1; i <= ctr1; i++) {
   							if(i % 2 != 0) {
   								tradeAmounts1[j] = Float.parseFloat(tokens[i]);
   								j++;
   							} else {
   								tradeItems1[k] = tokens[i];
   								k++;
   							}
   						}
   						// Tokens after versus are the total minus ctr1 minus the name and versus:
   						// 8 - 4 - 2 = 2.
   						ctr2 = tokens.length - ctr1 - 2;
   						String[] tradeItems2 = new String[ctr2/2];
   						float[] tradeAmounts2 = new float[ctr2/2];
   						j = 0;
   						k = 0;
   						// Starts right after versus at index ctr1 + 2, which is even, so even
   						// indices hold amounts.
   						for(int i = ctr1 + 2; i < tokens.length; i++) {
   							if(i % 2 == 0) {
   								tradeAmounts2[j] = Float.parseFloat(tokens[i]);
   								j++;
   							} else {
   								tradeItems2[k] = tokens[i];
   								k++;
     							}
   						}
   						PlayerInventory invPlayer = player.getInventory();
   						PlayerInventory invPartner= partner.getInventory();
   						// Re-checks that the requester still holds what they offered, since
   						// balances and inventories may have changed while the request was pending.
   						for(int i = 0; i < ctr1/2; i++) {
   							String item = tradeItems1[i];
   							Material mat;
   							try {
								mat = Material.getMaterial(Integer.parseInt(tradeItems1[i]));
								tradeItems1[i] = mat.toString();
   							} catch(Exception e) {
   								mat = Material.matchMaterial(tradeItems1[i]);
   							}
   							if(economy != null && (item.equalsIgnoreCase(economy.getMoneyName()) || item.equalsIgnoreCase(economy.getMoneyNamePlural()))) {
   								if(this.economy == null) {
        		    				sender.sendMessage("BOSEconomy not found, economy features are disabled"); 
        		    				br.close();
           		    				dis.close();
        		    				return true;
        		    			} else if(this.economy.getPlayerMoneyDouble(partner.getName()) < tradeAmounts1[i]) {
           		    				sender.sendMessage("Your partner took back their offer");
           		    				br.close();
           		    				dis.close();
           		    				return true;
           		    			}
       		    			} else {
       		    				if(mat == null) {
       		    					sender.sendMessage("Item " + tradeItems1[i] + " not found");
           							br.close();
       		    					return true;
       		    				} else if(!invPartner.contains(mat.getId(), Math.round(tradeAmounts1[i]))) {
           		    				sender.sendMessage("Your partner took back their offer");
           		    				br.close();
           		    				return true;
           		    			} 
       		    			} 
   						}
   						// Re-checks that the accepter can pay what the requester asked for.
   						for(int i = 0; i < ctr2/2; i++) {
   							String item = tradeItems2[i];
   							Material mat;
   							try {
								mat = Material.getMaterial(Integer.parseInt(tradeItems2[i]));
								tradeItems2[i] = mat.toString();
   							} catch(Exception e) {
   								mat = Material.matchMaterial(tradeItems2[i]);
   							}
   							if(economy != null && (item.equalsIgnoreCase(economy.getMoneyName()) || item.equalsIgnoreCase(economy.getMoneyNamePlural()))) {
    							if(this.economy == null) {
        		    				sender.sendMessage("BOSEconomy not found, economy features are disabled"); 
        		    				br.close();
           		    				dis.close();
        		    				return true; 
        		    			} else if(this.economy.getPlayerMoneyDouble(player.getName()) < tradeAmounts2[i]) {
           		    				sender.sendMessage("You don't have enough money");
           		    				br.close();
           		    				dis.close();
           		    				return true;
           		    			}
       		    			} else {
       		    				if(mat == null) {
       		    					sender.sendMessage("Item " + tradeItems2[i] + " not found");
           							br.close();
           							return true;
       		    				} else if(!invPlayer.contains(mat.getId(), Math.round(tradeAmounts2[i]))){
       		    					sender.sendMessage("You don't have enough " + mat.toString());
       		    					br.close();
           		    				return true;
           		    			}
       		    			} 
   						}
   						// Reached only after every check passed. The requester's offer moves from
   						// requester to accepter; money moves by a negative addPlayerMoney call,
   						// then a positive one.
   						for(int i = 0; i < tradeAmounts1.length; i++) {
   							if(economy != null && (tradeItems1[i].equalsIgnoreCase(economy.getMoneyName()) || tradeItems1[i].equalsIgnoreCase(economy.getMoneyNamePlural()))) {
   								economy.addPlayerMoney(partner.getName(), tradeAmounts1[i] * -1, false);
   								economy.addPlayerMoney(player.getName(), tradeAmounts1[i], false);
   							} else {
   								// Numeric ids were turned into names when the request was stored,
   								// so matching by name is enough here.
   								Material mat = Material.matchMaterial(tradeItems1[i]);
   								ItemStack stack = new ItemStack(mat, Math.round(tradeAmounts1[i]));
       							invPartner.removeItem(stack);
   	   							invPlayer.addItem(stack);
   							}
   						}
   						// The accepter's side moves to the requester in the same way.
   						for(int i = 0; i < tradeAmounts2.length; i++) {
   							if(economy == null) {
   								this.getLogger().info("Economy not found");
   							}
   							if(economy != null && (tradeItems2[i].equalsIgnoreCase(economy.getMoneyName()) || tradeItems2[i].equalsIgnoreCase(economy.getMoneyNamePlural()))) {
   								economy.addPlayerMoney(player.getName(), tradeAmounts2[i] * -1, false);
   								economy.addPlayerMoney(partner.getName(), tradeAmounts2[i], false);
   							} else {
   								Material mat = Material.matchMaterial(tradeItems2[i]);
       							ItemStack stack = new ItemStack(mat, Math.round(tradeAmounts2[i]));
       							invPlayer.removeItem(stack);
       							invPartner.addItem(stack);
   							}
   						}
   						br.close();
						// The file is deleted only after a completed transfer; every early return
						// above leaves the request pending.
						f.delete();
						return true;
					}
				} catch (Exception e) {
					e.printStackTrace();
					sender.sendMessage("Your pending request could not be read");
					try {
						if(fis != null) fis.close();
					} catch(IOException e2) {}
				}
    			return true;
    		}
    	} else if(cmd.getName().equalsIgnoreCase("tradedeny")) {
    		if(player == null) {
    			sender.sendMessage("This command can only be run by a player");
    			return true;
    		} else {
    			// Denial needs no checks: the requester is told only if online, and the file is
    			// deleted whatever it holds.
    			File f = new File(player.getName() + ".txt");
    			if(!f.exists()) {
    				sender.sendMessage("No pending requests");
    				return true;
    			}
    			FileInputStream fis = null;
    			try {
    				fis = new FileInputStream(f);
    				DataInputStream dis = new DataInputStream(fis);
    				BufferedReader br = new BufferedReader(new InputStreamReader(dis));
					
					String text = br.readLine();
					String[] tokens = text.split(" ");
					Player partner = Bukkit.getServer().getPlayer(tokens[0]);
					if(partner != null) {
						partner.sendMessage(player.getName() + " denied your request");
					}
   					sender.sendMessage("You denied to trade with " + tokens[0]);
   					br.close();
					f.delete();
				} catch (Exception e) {
					e.printStackTrace();
					sender.sendMessage("Your pending request could not be read");
					try {
						if(fis != null) fis.close();
					} catch(IOException e2) {}
				}
    		}
    	}
    	// Reached after /tradedeny and for any other command name.
    	return true;
    }
}
