/* REXX */
/* Stand-in for the toolkit's XMIT receiver: its argument is workdir,    */
/* input dataset,sysout class,unit,volser; each record of the input is   */
/* file,size,dataset: TSO RECEIVE of workdir/file into the new dataset.  */
/* A stand-in XMIT file is a pax archive of DATA (the dataset file or    */
/* folder of members) and .DATA (its attributes) under $JZOS_ROOT.       */
trace o
parse arg workdir ',' input ','
root = value('JZOS_ROOT', , 'ENVIRONMENT')
file = root'/'translate(strip(input, , "'"))
if stream(file, 'C', 'QUERY EXISTS') = '' then do
  say input 'NOT FOUND'
  exit 8
end
do while lines(file) > 0
  parse value linein(file) with bin ',' size ',' dsn
  bin = strip(bin); dsn = translate(strip(dsn))
  if bin = '' then iterate
  address system 'd=$(mktemp -d) && cd "$d" && pax -r -f',
    q(workdir'/'bin) '&& mv DATA' q(root'/'dsn) '&& mv .DATA',
    q(root'/.'dsn)'; rc=$?; rm -rf "$d"; exit $rc'
  if rc <> 0 then do
    say 'RECEIVE of' bin 'into' dsn 'failed'
    exit 8
  end
  say 'Received' bin '('strip(size) 'bytes) into' dsn
end
exit 0

q: return "'"arg(1)"'"
