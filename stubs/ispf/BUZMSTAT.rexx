/* REXX */
/* Stand-in for the toolkit's PDS member statistics updater: a record of */
/* the dataset named by its argument is pds;member;timestamp;userid. The */
/* dataset stand-in keeps no ISPF statistics, so each member is checked  */
/* and its statistics are reported.                                      */
trace o
parse upper arg stats .
root = value('JZOS_ROOT', , 'ENVIRONMENT')
file = root'/'strip(stats, , "'")
do while lines(file) > 0
  parse value linein(file) with pds ';' mem ';' stamp ';' user
  pds = translate(strip(pds)); mem = translate(strip(mem))
  if pds = '' then iterate
  if stream(root'/'pds'/'mem, 'C', 'QUERY EXISTS') = '' then do
    say 'Member' mem 'of' pds 'not found'
    exit 8
  end
  say 'Statistics of' pds'('mem'):' strip(stamp) strip(user)
end
exit 0
