[ADS]
NumberOfAds=2
[AD_1]
ID=501
Status=1
Interval=1
StartDate=01/01/2020
EndDate=
StartTime=00:00:00
EndTime=23:59:59
WeekDays=1111111
Interruptor=0
Title=Shop ad
Length=2
File=/str/ads/501.mp3
[AD_2]
ID=502
Status=1
Interval=5
StartDate=01/01/2020
EndDate=
StartTime=00:00:00
EndTime=23:59:59
WeekDays=1111111
Interruptor=1
Title=Shop ad
Length=2
File=/str/ads/502.mp3
