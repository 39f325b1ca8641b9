/*
 * Keeps a list of MessageService objects keyed by their service key. register adds one, find
 * returns the first whose key equals the given string, and unregister removes the first match.
 */
package app.viewer;

import java.util.ArrayList;

public class ServiceRegistry
{
    private ArrayList<MessageService> services = new ArrayList<MessageService>();

    public ServiceRegistry()
    {
    }

    public int register(MessageService service)
    {
      if(service == null)
        return -1;

      // contains relies on MessageService.equals, which compares service keys, so a second service
      // with an equal key is rejected with -1.
      if (services.contains(service))
        return -1;

      services.add(service);
      return 0;
    }

    public int unregister(String sopClassUid)
    {
      for (int i = 0; i < services.size(); i++)
      {
        MessageService service = services.get(i);
        if (service.getServiceKey().equals(sopClassUid))
        {
          services.remove(i);
          break;
        }
      }

      // 0 is returned whether or not a service was removed.
      return 0;
    }

    public MessageService find(String sopClassUid)
    {
      for(int i = 0; i < services.size(); i++)
      {
        MessageService service = services.get(i);
        if (service.getServiceKey().equals(sopClassUid))
          return service;
      }

      return null;
    }
}
