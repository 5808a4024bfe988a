package com.solvidor.capacitor;

public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}

    public static int ic_mic = 2131230906;
  }

  public static final class id {
    private id() {}

    public static int btnHangup = 2131296378;

    public static int btnMute = 2131296379;

    public static int btnReturnApp = 2131296380;

    public static int btnSpeaker = 2131296381;

    public static int callDurationText = 2131296385;

    public static int callStatusText = 2131296387;

    public static int controlsContainer = 2131296424;

    public static int iconMute = 2131296532;

    public static int iconSpeaker = 2131296533;

    public static int textSpeaker = 2131296794;

    public static int solvidorCallRoot = 2131296851;
  }

  public static final class layout {
    private layout() {}

    public static int activity_solvidor_call = 2131492897;
  }
}
