package com.JalroRa.FC_1st_2nd_Step;

/**
 * Helpers where to find android resources.
 */
public final class R {

   /**
    * Helpers where to find android resources in xml files.
    */
   public static final class xml{
      public static final int network_sec_config = 2131034112;

   }

   public static final class style{
      public static final int BaseUnityTheme = 2130968576;
      public static final int UnityThemeSelector = 2130968577;
      public static final int UnityThemeSelector_Translucent = 2130968578;

   }

   public static final class string{
      public static final int app_name = 2130903040;
      public static final int game_view_content_description = 2130903041;

   }

   public static final class mipmap{
      public static final int app_icon = 2130837504;
      public static final int app_icon_round = 2130837505;

   }

   public static final class id{
      public static final int unitySurfaceView = 2130771968;

   }

}
